/*
 * Serves as the NeoForge mod entry point, registering the common config spec once when
 * constructed.
 */
package net.ixrifen.iaie;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

@Mod(Iaie.MODID)
public class Iaie {
    public static final String MODID = "iaie";

    public Iaie(ModContainer modContainer) {
        // A COMMON config is loaded on both client and server.
        modContainer.registerConfig(ModConfig.Type.COMMON, IaieConfig.SPEC);
    }
}
