package dev.welrotro.klf.compat.kff.accessors;

import cpw.mods.jarhandling.JarMetadata;
import cpw.mods.jarhandling.SecureJar;
import cpw.mods.jarhandling.impl.Jar;

import java.util.List;
import java.util.Set;

import net.lenni0451.reflect.stream.RStream;

/**
 * Reads and replaces the private final fields of {@link Jar}. This runs in ModLauncher's boot layer, where no mixin
 * reaches, so it uses reflection.
 */
public final class JarAccessor {
    private JarAccessor() { }

    public static JarMetadata getMetadata(Jar jar) {
        return RStream.of(Jar.class).fields().by("metadata").get(jar);
    }

    public static void setPackages(Jar jar, Set<String> packages) {
        RStream.of(Jar.class).fields().by("packages").set(jar, packages);
    }

    public static void setProviders(Jar jar, List<SecureJar.Provider> providers) {
        RStream.of(Jar.class).fields().by("providers").set(jar, providers);
    }
}
