/*
 * Stand-in for NeoForge's ModConfigSpec, which no registry serves: a config definition made with its builder.
 */
package net.neoforged.neoforge.common;

import net.neoforged.fml.config.IConfigSpec;

public final class ModConfigSpec implements IConfigSpec {
    private ModConfigSpec() { }

    public static final class Builder {
        public ModConfigSpec build() { return new ModConfigSpec(); }
    }
}
