/*
 * Stand-in for NeoForge's ModContainer, which no registry serves: the loader's record of one mod, which keeps the
 * configs the mod registers.
 */
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;

public class ModContainer {
    private final String modId;
    private final List<ModConfig> configs = new ArrayList<>();

    public ModContainer(String modId) { this.modId = modId; }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        this.configs.add(new ModConfig(type, spec, this.modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml"));
    }

    public List<ModConfig> getConfigs() { return this.configs; }
}
