package dev.welrotro.klf.compat.kff.accessors;

import net.lenni0451.reflect.stream.RStream;
import net.minecraftforge.fml.loading.moddiscovery.ModJarMetadata;

/**
 * Clears the descriptor that {@link ModJarMetadata} caches, by reflection for the same reason as {@link JarAccessor}.
 */
public final class ModJarMetadataAccessor {
    private ModJarMetadataAccessor() { }

    /**
     * The next {@code descriptor()} call builds it again, from the jar's packages and providers at that time.
     */
    public static void resetDescriptor(ModJarMetadata metadata) {
        RStream.of(ModJarMetadata.class).fields().by("descriptor").set(metadata, null);
    }
}
