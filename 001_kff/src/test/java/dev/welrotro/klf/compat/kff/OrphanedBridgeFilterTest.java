/*
 * Puts five wrapped jars on the PLUGIN list of a test layer manager and makes Launcher.INSTANCE
 * return that manager. It then runs OrphanedBridgeFilter.install() and checks which entries
 * remain, in order.
 */
package dev.welrotro.klf.compat.kff;

import static dev.welrotro.klf.compat.kff.TestJars.jar;
import static org.junit.jupiter.api.Assertions.assertEquals;

import cpw.mods.jarhandling.SecureJar;
import cpw.mods.modlauncher.Launcher;
import cpw.mods.modlauncher.api.IModuleLayerManager;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OrphanedBridgeFilterTest {
    @TempDir Path dir;

    /**
     * Expected: auto has no module-info and stays. p requires the missing "gone" but holds a
     * package, so it stays. bridge.one has no package and requires only "gone", so it goes.
     * bridge.two then requires only the dropped bridge.one and goes too. bridge.boot requires
     * java.logging, which the boot layer supplies, so it stays.
     */
    @Test void dropsChainsOfOrphanedBridgesAndKeepsTheRest() throws Exception {
        var automatic = new Element(SecureJar.from(jar(this.dir.resolve("auto.jar"), null, List.of(), Map.of())));
        var withPackages = new Element(SecureJar.from(jar(this.dir.resolve("p.jar"), "p", List.of("gone"), Map.of("p/P.class", ""))));
        var orphaned = new Element(SecureJar.from(jar(this.dir.resolve("one.jar"), "bridge.one", List.of("gone"), Map.of())));
        var chained = new Element(SecureJar.from(jar(this.dir.resolve("two.jar"), "bridge.two", List.of("bridge.one"), Map.of())));
        var provided = new Element(SecureJar.from(jar(this.dir.resolve("boot.jar"), "bridge.boot", List.of("java.logging"), Map.of())));
        var layerManager = new LayerManager();
        layerManager.layers.put(IModuleLayerManager.Layer.PLUGIN, new ArrayList<>(List.of(automatic, withPackages, orphaned, chained, provided)));
        // Launcher.INSTANCE is the only route by which this manager is handed over, so install()
        // must find it there.
        Launcher.INSTANCE = new Launcher() {
            @Override public Optional<IModuleLayerManager> findLayerManager() { return Optional.of(layerManager); }
        };

        OrphanedBridgeFilter.install();

        var plugins = layerManager.layers.get(IModuleLayerManager.Layer.PLUGIN);
        assertEquals(List.of(automatic, withPackages, provided), plugins.stream().toList());
    }

    record Element(SecureJar jar) { }

    static final class LayerManager implements IModuleLayerManager {
        final EnumMap<Layer, List<Object>> layers = new EnumMap<>(Layer.class);

        /**
         * No layer is ever reported as built, so the test relies on the unbuilt lists alone.
         */
        @Override public Optional<ModuleLayer> getLayer(Layer layer) { return Optional.empty(); }
    }
}
