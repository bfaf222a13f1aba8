/*
 * Stand-in for securejarhandler's JarMetadata, which no registry serves: the name and module descriptor of a jar.
 */
package cpw.mods.jarhandling;

import java.lang.module.ModuleDescriptor;

public interface JarMetadata {
    String name();

    ModuleDescriptor descriptor();
}
