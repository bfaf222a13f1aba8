/*
 * Stand-in for Preloading Tricks' loader-independent callbacks, which no registry serves.
 */
package settingdust.preloading_tricks.api;

public final class PreloadingTricksCallbacks {
    public static final Event<SetupMods> SETUP_MODS = new Event<>();

    private PreloadingTricksCallbacks() { }

    public interface SetupMods {
        void onSetupMods(ModManager<?> manager);
    }
}
