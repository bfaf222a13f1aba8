/*
 * Stand-in for ModLauncher's IEnvironment, which no registry serves: the environment handed to services.
 */
package cpw.mods.modlauncher.api;

public interface IEnvironment { }
