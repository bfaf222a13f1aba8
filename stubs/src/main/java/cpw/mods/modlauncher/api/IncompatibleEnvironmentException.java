/*
 * Stand-in for ModLauncher's IncompatibleEnvironmentException, which no registry serves: a service refusing to load.
 */
package cpw.mods.modlauncher.api;

public class IncompatibleEnvironmentException extends Exception { }
