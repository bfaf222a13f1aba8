/*
 * Stand-in for ModLauncher's IModuleLayerManager, which no registry serves: the module layers the host builds.
 */
package cpw.mods.modlauncher.api;

import java.util.Optional;

public interface IModuleLayerManager {
    Optional<ModuleLayer> getLayer(Layer layer);

    enum Layer { SERVICE, PLUGIN }
}
