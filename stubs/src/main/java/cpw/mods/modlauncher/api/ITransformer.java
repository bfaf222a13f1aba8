/*
 * Stand-in for ModLauncher's ITransformer, which no registry serves: a class transformer that a service offers.
 */
package cpw.mods.modlauncher.api;

public interface ITransformer { }
