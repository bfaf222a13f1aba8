package dev.welrotro.klf.compat.kff.accessors;

import cpw.mods.jarhandling.SecureJar;
import cpw.mods.jarhandling.impl.SimpleJarMetadata;

import java.util.List;
import java.util.Set;

import net.lenni0451.reflect.stream.RStream;

/**
 * Replaces the record fields of {@link SimpleJarMetadata}, by reflection for the same reason as {@link JarAccessor}.
 */
public final class SimpleJarMetadataAccessor {
    private SimpleJarMetadataAccessor() { }

    public static void setPkgs(SimpleJarMetadata metadata, Set<String> pkgs) {
        RStream.of(SimpleJarMetadata.class).fields().by("pkgs").set(metadata, pkgs);
    }

    public static void setProviders(SimpleJarMetadata metadata, List<SecureJar.Provider> providers) {
        RStream.of(SimpleJarMetadata.class).fields().by("providers").set(metadata, providers);
    }
}
