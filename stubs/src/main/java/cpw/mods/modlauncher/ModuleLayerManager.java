/*
 * Stand-in for ModLauncher's module layer handling, which no registry serves. Each layer is a list of jars that is
 * streamed when the layer is built, resolved as JDK modules against the layers built before it and the boot layer,
 * and defined with one class loader. Its modules' code sources are union: URIs of their jars, as on the real host.
 */
package cpw.mods.modlauncher;

import cpw.mods.jarhandling.SecureJar;
import cpw.mods.modlauncher.api.IModuleLayerManager;

import java.io.IOException;
import java.lang.module.Configuration;
import java.lang.module.ModuleFinder;
import java.lang.module.ModuleReader;
import java.lang.module.ModuleReference;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;

final class ModuleLayerManager implements IModuleLayerManager {
    private final EnumMap<Layer, List<PathOrJar>> layers = new EnumMap<>(Layer.class);
    private final EnumMap<Layer, ModuleLayer> built = new EnumMap<>(Layer.class);

    void add(Layer layer, Path path) {
        this.layers.computeIfAbsent(layer, it -> new ArrayList<>()).add(new PathOrJar(path, null));
    }

    ModuleLayer build(Layer layer) {
        var references = new HashMap<String, ModuleReference>();
        this.layers.getOrDefault(layer, List.of()).stream().map(PathOrJar::build).forEach(jar -> {
            var path = Path.of(jar.moduleDataProvider().uri());
            var found = ModuleFinder.of(path).findAll().iterator().next();
            var location = URI.create("union:" + path.toUri().getRawPath());
            references.put(jar.name(), new ModuleReference(jar.moduleDataProvider().descriptor(), location) {
                @Override public ModuleReader open() throws IOException { return found.open(); }
            });
        });
        var finder = new ModuleFinder() {
            @Override public Optional<ModuleReference> find(String name) { return Optional.ofNullable(references.get(name)); }

            @Override public Set<ModuleReference> findAll() { return Set.copyOf(references.values()); }
        };

        var parents = new ArrayList<>(this.built.values());
        parents.add(ModuleLayer.boot());
        var configuration = Configuration.resolve(finder, parents.stream().map(ModuleLayer::configuration).toList(), ModuleFinder.of(), references.keySet());
        var moduleLayer = ModuleLayer.defineModulesWithOneLoader(configuration, parents, ClassLoader.getSystemClassLoader()).layer();
        this.built.put(layer, moduleLayer);
        return moduleLayer;
    }

    @Override public Optional<ModuleLayer> getLayer(Layer layer) { return Optional.ofNullable(this.built.get(layer)); }

    /**
     * A layer's entry: a jar file, read when the layer is built unless it was read before.
     */
    record PathOrJar(Path path, SecureJar jar) {
        SecureJar build() { return this.jar != null ? this.jar : SecureJar.from(this.path); }
    }
}
