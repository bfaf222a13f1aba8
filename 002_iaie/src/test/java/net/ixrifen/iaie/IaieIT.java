/*
 * Loads target/iaie.jar with ModLoader.load and expects one mod container that registered exactly
 * one COMMON config, using IaieConfig.SPEC under the file name iaie-common.toml.
 */
package net.ixrifen.iaie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Path;

import net.neoforged.fml.ModLoader;
import net.neoforged.fml.config.ModConfig;

import org.junit.jupiter.api.Test;

/**
 * Loads the built mod on the stand-in loader, as the README does.
 */
class IaieIT {
    @Test void registersItsCommonConfig() throws Exception {
        var containers = ModLoader.load(Path.of("target/iaie.jar"));

        assertEquals(1, containers.size());
        var configs = containers.get(0).getConfigs();
        assertEquals(1, configs.size());
        assertEquals(ModConfig.Type.COMMON, configs.get(0).type());
        // assertSame demands the very SPEC object, not merely an equal spec.
        assertSame(IaieConfig.SPEC, configs.get(0).spec());
        assertEquals("iaie-common.toml", configs.get(0).fileName());
    }
}
