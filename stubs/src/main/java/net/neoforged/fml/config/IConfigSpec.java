/*
 * Stand-in for NeoForge's IConfigSpec, which no registry serves: the definition of a config file.
 */
package net.neoforged.fml.config;

public interface IConfigSpec { }
