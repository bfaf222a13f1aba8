/*
 * Stand-in for ModLauncher's Launcher, which no registry serves. It does the host's part for transformation
 * services and no more:
 *
 *   java -cp <stubs and libraries> cpw.mods.modlauncher.Launcher <service jar> [--plugins <jar>...] [--mods <jar>...]
 *
 * It loads the services from the service layer, fires Preloading Tricks' callbacks over the mod jars, and builds the
 * plugin layer.
 */
package cpw.mods.modlauncher;

import cpw.mods.modlauncher.api.IEnvironment;
import cpw.mods.modlauncher.api.IModuleLayerManager;
import cpw.mods.modlauncher.api.IModuleLayerManager.Layer;
import cpw.mods.modlauncher.api.ITransformationService;

import java.lang.module.FindException;
import java.lang.module.ResolutionException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeSet;

import net.minecraftforge.fml.loading.moddiscovery.ModFile;

import settingdust.preloading_tricks.api.ModManager;
import settingdust.preloading_tricks.api.PreloadingTricksCallbacks;
import settingdust.preloading_tricks.api.modlauncher.ModLauncherPreloadingCallbacks;

public class Launcher {
    public static Launcher INSTANCE;

    private final ModuleLayerManager layerManager = new ModuleLayerManager();

    public Optional<IModuleLayerManager> findLayerManager() { return Optional.of(this.layerManager); }

    public static void main(String[] args) throws Exception {
        INSTANCE = new Launcher();
        var layers = INSTANCE.layerManager;
        var plugins = new ArrayList<Path>();
        var mods = new ArrayList<Path>();
        var lists = Map.of("--plugins", plugins, "--mods", mods);
        List<Path> into = mods;
        for (var arg : Arrays.asList(args).subList(1, args.length)) {
            if (lists.containsKey(arg)) into = lists.get(arg);
            else into.add(Path.of(arg));
        }

        layers.add(Layer.SERVICE, Path.of(args[0]));
        IEnvironment environment = new IEnvironment() { };
        for (var service : ServiceLoader.load(layers.build(Layer.SERVICE), ITransformationService.class)) {
            System.out.println("Service: " + service.name());
            // Here each service gets onLoad with an empty environment and an empty set of other
            // services, followed at once by initialize. The real Launcher runs onLoad for all
            // services, passing their names, before initializing any of them.
            service.onLoad(environment, Set.of());
            service.initialize(environment);
        }

        var sources = new LinkedHashMap<Path, String>();
        ModLauncherPreloadingCallbacks.COLLECT_ADDITIONAL_DEPENDENCY_SOURCES.fire(it -> it.onCollect(sources::put));
        sources.forEach((path, name) -> System.out.println("Dependency source: " + name + " " + path));

        var modFiles = new ArrayList<ModFile>();
        for (var mod : mods) modFiles.add(new ModFile(mod));
        var modManager = new ModManager<>(modFiles);
        PreloadingTricksCallbacks.SETUP_MODS.fire(it -> it.onSetupMods(modManager));
        for (var modFile : modFiles) {
            var jar = modFile.getSecureJar();
            System.out.println("Mod: " + jar.name() + " " + new TreeSet<>(jar.getPackages()));
        }

        for (var plugin : plugins) layers.add(Layer.PLUGIN, plugin);
        try {
            System.out.println("Plugin layer: " + new TreeSet<>(layers.build(Layer.PLUGIN).modules().stream().map(Module::getName).toList()));
        } catch (FindException | ResolutionException error) {
            System.out.println("Plugin layer failed: " + error.getMessage());
        }
    }
}
