/*
 * Stand-in for Preloading Tricks' ModManager, which no registry serves: the host's mod list, open to changes while
 * the mods are set up.
 */
package settingdust.preloading_tricks.api;

import java.util.Collection;
import java.util.List;

public class ModManager<M> {
    private final List<M> mods;

    public ModManager(List<M> mods) { this.mods = mods; }

    public List<M> all() { return this.mods; }

    public void removeAll(Collection<M> removed) { this.mods.removeAll(removed); }
}
