/*
 * Stand-in for Preloading Tricks' ModLauncher callbacks, which no registry serves.
 */
package settingdust.preloading_tricks.api.modlauncher;

import java.nio.file.Path;

import settingdust.preloading_tricks.api.Event;

public final class ModLauncherPreloadingCallbacks {
    public static final Event<CollectAdditionalDependencySources> COLLECT_ADDITIONAL_DEPENDENCY_SOURCES = new Event<>();

    private ModLauncherPreloadingCallbacks() { }

    public interface CollectAdditionalDependencySources {
        void onCollect(DependencySources manager);
    }

    /**
     * Takes jars that the host adds as dependency sources, each with a name.
     */
    public interface DependencySources {
        void add(Path path, String name);
    }
}
