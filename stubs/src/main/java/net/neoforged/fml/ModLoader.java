/*
 * Stand-in for NeoForge's mod loader, which no registry serves. It does the host's part for one mod jar and no more:
 *
 *   java -cp <stubs and libraries> net.neoforged.fml.ModLoader <mod jar>
 *
 * It reads the mod ids from the jar's META-INF/neoforge.mods.toml, constructs the @Mod class of each with a
 * ModContainer, and prints the configs each mod registered.
 */
package net.neoforged.fml;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import net.neoforged.fml.common.Mod;

public final class ModLoader {
    private ModLoader() { }

    public static void main(String[] args) throws Exception {
        for (var container : load(Path.of(args[0]))) {
            for (var config : container.getConfigs()) System.out.println("Config: " + config.type() + " " + config.fileName());
        }
    }

    public static List<ModContainer> load(Path jar) throws Exception {
        var loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, ModLoader.class.getClassLoader());
        try (var zip = new ZipFile(jar.toFile())) {
            var classes = new ArrayList<Class<?>>();
            for (var name : zip.stream().map(it -> it.getName()).filter(it -> it.endsWith(".class") && !it.contains("-")).toList()) {
                classes.add(Class.forName(name.substring(0, name.length() - ".class".length()).replace('/', '.'), false, loader));
            }

            var containers = new ArrayList<ModContainer>();
            var toml = new TomlParser().parse(zip.getInputStream(zip.getEntry("META-INF/neoforge.mods.toml")));
            for (Config mod : toml.<List<Config>>get("mods")) {
                String modId = mod.get("modId");
                var container = new ModContainer(modId);
                for (var type : classes) {
                    var annotation = type.getAnnotation(Mod.class);
                    if (annotation != null && annotation.value().equals(modId)) type.getConstructor(ModContainer.class).newInstance(container);
                }
                containers.add(container);
            }
            return containers;
        }
    }
}
