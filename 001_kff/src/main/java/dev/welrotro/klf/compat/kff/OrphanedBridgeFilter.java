package dev.welrotro.klf.compat.kff;

import cpw.mods.jarhandling.SecureJar;
import cpw.mods.modlauncher.Launcher;
import cpw.mods.modlauncher.api.IModuleLayerManager;

import java.lang.module.ModuleDescriptor;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import net.lenni0451.reflect.stream.RStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Drops empty, non-automatic modules from ModLauncher's plugin layer when they require modules that no layer provides,
 * so module resolution doesn't fail on them.
 *
 * @see KotlinJarPatcher#patch(SecureJar, Set)
 */
final class OrphanedBridgeFilter {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final IModuleLayerManager.Layer LAYER = IModuleLayerManager.Layer.PLUGIN;

    private OrphanedBridgeFilter() { }

    /**
     * Replaces the plugin layer's element list in ModLauncher's layer manager with a {@link FilteringList}.
     */
    static void install() {
        try {
            // If there is no layer manager, orElseThrow throws. The catch below then only logs,
            // and the layers stay unfiltered.
            var layerManager = Launcher.INSTANCE.findLayerManager().orElseThrow();

            @SuppressWarnings("unchecked")
            var layers = (EnumMap<IModuleLayerManager.Layer, List<Object>>) RStream.of(layerManager.getClass()).fields().by("layers").get(layerManager);
            // The existing list is wrapped, not copied, so elements already in it stay and later
            // additions go to the same list.
            layers.compute(LAYER, (layer, list) -> new FilteringList(list == null ? new ArrayList<>() : list, layer, layerManager));
        } catch (Throwable error) {
            LOGGER.warn("KLF could not hook into ModLauncher's module layers. Empty Kotlin bridge modules that other mods add won't be filtered, which may fail module resolution.", error);
        }
    }

    private static void removeOrphanedBridges(List<Object> elements, IModuleLayerManager.Layer layer, IModuleLayerManager layerManager) {
        // Insertion order keeps removals in the plugin layer's element order.
        var jars = new LinkedHashMap<Object, SecureJar>();
        for (var element : elements) {
            var jar = jarOf(element);
            // One unreadable element makes the whole layer skip filtering, so no decision is made
            // on a partial view.
            if (jar == null) return;

            jars.put(element, jar);
        }

        // Names from other layers are read once and don't change while filtering.
        var parentNames = parentModuleNames(layer, layerManager);

        boolean changed = true;
        // Dropping one bridge can orphan another that required it. For example, bridge X requires
        // a missing module and bridge Y requires X. Pass one drops X, because available names are
        // fixed at the start of a pass, and pass two drops Y.
        while (changed) {
            changed = false;
            var availableNames = new HashSet<>(parentNames);
            for (var jar : jars.values()) availableNames.add(jar.name());

            // This iterates a copy because entries are removed inside the loop.
            for (var entry : List.copyOf(jars.entrySet())) {
                var jar = entry.getValue();
                // Jars whose descriptor can't be read are left alone
                ModuleDescriptor descriptor;
                try {
                    descriptor = jar.moduleDataProvider().descriptor();
                } catch (RuntimeException | LinkageError ignored) {
                    continue;
                }

                // Only empty modules with a module-info are candidates
                if (descriptor.isAutomatic() || !descriptor.packages().isEmpty()) continue;

                var missingModules = new HashSet<String>(KotlinJarPatcher.requiredModules(descriptor));
                missingModules.removeAll(availableNames);
                if (missingModules.isEmpty()) continue;

                // The element is removed from the delegate itself, so the plugin layer no longer
                // holds it.
                elements.remove(entry.getKey());
                jars.remove(entry.getKey());
                changed = true;

                LOGGER.info(
                    "Dropped empty module {} ({}) from the {} layer: it contains no classes and requires {}, "
                        + "which no module provides. This happens when another mod renames its Kotlin modules to "
                        + "KLF's module name, as Essential does.",
                    jar.name(), jar.moduleDataProvider().uri(), layer, KotlinJarPatcher.sorted(missingModules)
                );
            }
        }
    }

    /**
     * {@link SecureJar} of a plugin layer element, read from its {@code jar} field or, if that is empty, built with its
     * {@code build()} method.
     *
     * @param element plugin layer element
     * @return secure jar of the element, {@code null} if it can't be read
     */
    private static SecureJar jarOf(Object element) {
        try {
            var jar = (SecureJar) RStream.of(element.getClass()).fields().by("jar").get(element);
            if (jar != null) return jar;

            return (SecureJar) RStream.of(element.getClass()).methods().by("build").invokeInstance(element);
        } catch (Throwable error) {
            LOGGER.debug("Could not read layer element {}", element, error);
            return null;
        }
    }

    /**
     * Names of the modules in the boot layer, in the other ModLauncher layers and in all their parents.
     *
     * @param layer layer that is being filtered
     * @param layerManager ModLauncher's layer manager
     * @return module names that are provided outside of {@code layer}
     */
    private static Set<String> parentModuleNames(IModuleLayerManager.Layer layer, IModuleLayerManager layerManager) {
        var names = new HashSet<String>();
        var roots = new ArrayList<ModuleLayer>();
        roots.add(ModuleLayer.boot());
        for (var other : IModuleLayerManager.Layer.values()) {
            if (other == layer) continue;

            layerManager.getLayer(other).ifPresent(roots::add);
        }

        var visited = new HashSet<ModuleLayer>();
        while (!roots.isEmpty()) {
            // This is a depth-first walk over parents. The visited set skips layers reached twice,
            // such as the boot layer shared as a parent.
            var current = roots.remove(roots.size() - 1);
            if (!visited.add(current)) continue;

            for (var module : current.modules()) {
                names.add(module.getName());
            }

            roots.addAll(current.parents());
        }

        return names;
    }

    /**
     * Delegating list that drops orphaned bridge modules whenever it is streamed or copied into an array.
     */
    private static final class FilteringList extends AbstractList<Object> {
        private final List<Object> delegate;
        private final IModuleLayerManager.Layer layer;
        private final IModuleLayerManager layerManager;
        /**
         * This is set while filtering runs, so a nested stream() or toArray() call returns the
         * delegate without filtering again.
         */
        private boolean filtering;

        private FilteringList(List<Object> delegate, IModuleLayerManager.Layer layer, IModuleLayerManager layerManager) {
            this.delegate = delegate;
            this.layer = layer;
            this.layerManager = layerManager;
        }

        @Override public Object get(int index) { return this.delegate.get(index); }

        @Override public Object set(int index, Object element) { return this.delegate.set(index, element); }

        @Override public void add(int index, Object element) { this.delegate.add(index, element); }

        @Override public Object remove(int index) { return this.delegate.remove(index); }

        @Override public int size() { return this.delegate.size(); }

        /**
         * Only stream() and toArray(T[]) filter. get, size and iteration see the list as it is.
         */
        @Override public @NotNull Stream<Object> stream() {
            this.filter();
            return this.delegate.stream();
        }

        @Override public <T> T @NotNull [] toArray(T @NotNull [] array) {
            this.filter();
            return this.delegate.toArray(array);
        }

        private void filter() {
            if (this.filtering) return;

            this.filtering = true;
            try {
                OrphanedBridgeFilter.removeOrphanedBridges(this.delegate, this.layer, this.layerManager);
            } catch (Throwable error) {
                OrphanedBridgeFilter.LOGGER.warn("KLF could not check the {} layer for empty Kotlin bridge modules.", this.layer, error);
            } finally {
                this.filtering = false;
            }
        }
    }
}
