/*
 * Stand-in for NeoForge's ModConfig, which no registry serves: a config that a mod registered.
 */
package net.neoforged.fml.config;

public record ModConfig(Type type, IConfigSpec spec, String fileName) {
    public enum Type { COMMON }
}
