/*
 * Stand-in for Forge's ModJarMetadata, which no registry serves: the metadata of a mod's jar. Its descriptor is built
 * on first call from the jar's packages and providers at that time, and kept.
 */
package net.minecraftforge.fml.loading.moddiscovery;

import cpw.mods.jarhandling.JarMetadata;
import cpw.mods.jarhandling.impl.SimpleJarMetadata;

import java.lang.module.ModuleDescriptor;

public final class ModJarMetadata implements JarMetadata {
    private final ModFile modFile;
    private final String name;
    private ModuleDescriptor descriptor;

    ModJarMetadata(ModFile modFile, String name) {
        this.modFile = modFile;
        this.name = name;
    }

    @Override public String name() { return this.name; }

    @Override public ModuleDescriptor descriptor() {
        if (this.descriptor == null) {
            var jar = this.modFile.getSecureJar();
            this.descriptor = new SimpleJarMetadata(this.name, jar.getPackages(), jar.getProviders()).descriptor();
        }
        return this.descriptor;
    }
}
