/*
 * Stand-in for securejarhandler's ModuleJarMetadata, which no registry serves: a jar with a module-info.
 */
package cpw.mods.jarhandling.impl;

import cpw.mods.jarhandling.JarMetadata;

import java.lang.module.ModuleDescriptor;

public record ModuleJarMetadata(ModuleDescriptor descriptor) implements JarMetadata {
    @Override public String name() { return this.descriptor.name(); }
}
