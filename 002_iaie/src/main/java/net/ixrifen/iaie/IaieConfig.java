/*
 * Holds the common config spec that Iaie registers. Nothing reads a value yet, so it defines none.
 */
package net.ixrifen.iaie;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class IaieConfig {
    public static final ModConfigSpec SPEC = new ModConfigSpec.Builder().build();

    private IaieConfig() { }
}
