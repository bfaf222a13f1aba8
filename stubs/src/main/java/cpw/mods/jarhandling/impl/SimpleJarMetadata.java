/*
 * Stand-in for securejarhandler's SimpleJarMetadata, which no registry serves: a jar without a module-info, described
 * as an automatic module built from its own package set and provider list.
 */
package cpw.mods.jarhandling.impl;

import cpw.mods.jarhandling.JarMetadata;
import cpw.mods.jarhandling.SecureJar;

import java.lang.module.ModuleDescriptor;
import java.util.List;
import java.util.Set;

public record SimpleJarMetadata(String name, Set<String> pkgs, List<SecureJar.Provider> providers) implements JarMetadata {
    @Override public ModuleDescriptor descriptor() {
        var builder = ModuleDescriptor.newAutomaticModule(this.name).packages(this.pkgs);
        this.providers.forEach(it -> builder.provides(it.serviceName(), it.providers()));
        return builder.build();
    }
}
