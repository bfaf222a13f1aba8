/*
 * Stand-in for Forge's ModFile, which no registry serves: a file in the mod list. A jar with META-INF/mods.toml is a
 * mod and gets {@link ModJarMetadata}.
 */
package net.minecraftforge.fml.loading.moddiscovery;

import cpw.mods.jarhandling.SecureJar;
import cpw.mods.jarhandling.impl.Jar;

import java.io.IOException;
import java.nio.file.Path;
import java.util.zip.ZipFile;

public class ModFile {
    private final Path filePath;
    private final SecureJar secureJar;

    public ModFile(Path filePath) throws IOException {
        this.filePath = filePath;
        try (var zip = new ZipFile(filePath.toFile())) {
            this.secureJar = zip.getEntry("META-INF/mods.toml") == null
                ? SecureJar.from(filePath)
                : new Jar(filePath, found -> new ModJarMetadata(this, found.name()));
        }
    }

    public SecureJar getSecureJar() { return this.secureJar; }

    public Path getFilePath() { return this.filePath; }
}
