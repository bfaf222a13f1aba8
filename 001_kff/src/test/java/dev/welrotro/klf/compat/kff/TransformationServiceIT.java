/*
 * Writes four jars, starts cpw.mods.modlauncher.Launcher in a child JVM on the classpath saved in
 * target/launcher.classpath with the packaged target/kff.jar as its service, and asserts on the
 * exit code and printed lines. Both target files must be built before this test runs.
 */
package dev.welrotro.klf.compat.kff;

import static dev.welrotro.klf.compat.kff.TestJars.jar;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the packaged service on the stand-in ModLauncher, as the README does.
 */
class TransformationServiceIT {
    @TempDir Path dir;

    @Test void patchesModsAndFiltersThePluginLayer() throws Exception {
        var klf = jar(this.dir.resolve("klf.jar"), null, List.of(), Map.of("META-INF/mods.toml", "", "kotlin/Unit.class", "", "kotlin/collections/List.class", ""));
        var mod = jar(this.dir.resolve("example-mod.jar"), null, List.of(), Map.of("META-INF/mods.toml", "", "kotlin/Unit.class", "", "com/example/Mod.class", ""));
        var stdlib = jar(this.dir.resolve("kotlin-stdlib.jar"), "kotlin.stdlib", List.of(), Map.of("kotlin/Unit.class", ""));
        var bridge = jar(this.dir.resolve("bridge.jar"), "kotlin.bridge", List.of("kotlin.stdlib"), Map.of());
        var service = Path.of("target/kff.jar").toAbsolutePath();

        // The first argument is the service jar. The bridge goes on the plugin layer, and klf, the
        // mod and the stdlib are passed as mods.
        var process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", Files.readString(Path.of("target/launcher.classpath")).strip(), "cpw.mods.modlauncher.Launcher",
            service.toString(), "--plugins", bridge.toString(), "--mods", klf.toString(), mod.toString(), stdlib.toString()
        ).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot stall on a full pipe. Stderr is
        // merged into it.
        var output = new String(process.getInputStream().readAllBytes());
        System.out.print(output);

        assertEquals(0, process.waitFor());
        assertTrue(output.contains("Service: KLF-KFF-Compat\n"), output);
        assertTrue(output.contains("Dependency source: magnetic_service " + service + "\n"), output);
        // klf keeps both kotlin packages while example.mod shows only com.example, so kotlin was
        // stripped from it. No Mod line for the stdlib is expected, since it was removed from the
        // mod list.
        assertTrue(output.contains("Mod: klf [kotlin, kotlin.collections]\nMod: example.mod [com.example]\n"), output);
        // The layer is expected empty, because the bridge's only requirement, kotlin.stdlib, was
        // removed.
        assertTrue(output.contains("Plugin layer: []\n"), output);
        assertTrue(output.contains("Patched " + mod), output);
        assertTrue(output.contains("Removed library " + stdlib), output);
        assertTrue(output.contains("Dropped empty module kotlin.bridge"), output);
    }
}
