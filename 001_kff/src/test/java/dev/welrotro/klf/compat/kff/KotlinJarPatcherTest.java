/*
 * Writes small jars into a JUnit temp directory with TestJars and runs KotlinJarPatcher on them,
 * checking the outcome it reports, the packages, services and provider classes it records as
 * removed, and the jar's packages, providers and module descriptor afterwards. The helpers
 * filterProviders and selectRemovals are also tested alone, and the last test fires the SETUP_MODS
 * callback over a mod list.
 */
package dev.welrotro.klf.compat.kff;

import static dev.welrotro.klf.compat.kff.TestJars.jar;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import cpw.mods.jarhandling.SecureJar;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraftforge.fml.loading.moddiscovery.ModFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import settingdust.preloading_tricks.api.ModManager;
import settingdust.preloading_tricks.api.PreloadingTricksCallbacks;

class KotlinJarPatcherTest {
    /**
     * Only "kotlin" occurs in the test jars, so every stripped set below is {"kotlin"} even though
     * "kotlin.collections" is listed too.
     */
    private static final Set<String> KLF = Set.of("kotlin", "kotlin.collections");

    @TempDir Path dir;

    @Test void patchesLibraryWithoutModuleInfo() throws Exception {
        // With no module-info the jar is automatic. Its services file names only kotlin.Impl, so
        // once that class goes the whole service is expected in removedServices and the provider
        // list becomes empty.
        var jar = SecureJar.from(jar(this.dir.resolve("lib.jar"), null, List.of(), Map.of(
            "kotlin/Impl.class", "", "com/example/Lib.class", "",
            "META-INF/services/com.example.Service", "kotlin.Impl")));

        var result = KotlinJarPatcher.patch(jar, KLF);

        assertEquals(KotlinJarPatcher.Outcome.PATCHED, result.outcome());
        assertEquals(Set.of("kotlin"), result.strippedPackages());
        assertEquals(List.of("com.example.Service"), result.removedServices());
        assertEquals(Set.of("com.example"), jar.getPackages());
        assertEquals(List.of(), jar.getProviders());
        // The descriptor is read after patching, so the patched package set and the empty provides
        // must reach it, not only getPackages and getProviders.
        var descriptor = jar.moduleDataProvider().descriptor();
        assertEquals(Set.of("com.example"), descriptor.packages());
        assertEquals(Set.of(), descriptor.provides());
    }

    @Test void patchesModAndRebuildsItsDescriptor() throws Exception {
        var jar = new ModFile(jar(this.dir.resolve("mod.jar"), null, List.of(), Map.of(
            "META-INF/mods.toml", "", "kotlin/Impl.class", "", "com/example/mod/Impl.class", "",
            "META-INF/services/com.example.Service", "kotlin.Impl\ncom.example.mod.Impl"))).getSecureJar();
        // The descriptor is read once before patching, so a descriptor built from the old contents
        // already exists. The later check then shows patching rebuilt it rather than keeping that
        // first one.
        assertEquals(Set.of("kotlin", "com.example.mod"), jar.moduleDataProvider().descriptor().packages());

        var result = KotlinJarPatcher.patch(jar, KLF);

        assertEquals(KotlinJarPatcher.Outcome.PATCHED, result.outcome());
        // The service has two provider classes. Only kotlin.Impl is dropped, recorded as "service
        // -> class", and the service stays with com.example.mod.Impl alone.
        assertEquals(List.of("com.example.Service -> kotlin.Impl"), result.removedProviderClasses());
        var descriptor = jar.moduleDataProvider().descriptor();
        assertEquals(Set.of("com.example.mod"), descriptor.packages());
        assertEquals(List.of("com.example.mod.Impl"), descriptor.provides().iterator().next().providers());
    }

    /**
     * Expected decisions: a named module whose only package is kotlin is REMOVE. A package-less
     * module requiring kotlin.stdlib is BRIDGE. A named module mixing kotlin with com.example is
     * SKIPPED, reporting the package it would strip while its packages stay as they were. A jar
     * with no KLF package is UNTOUCHED.
     */
    @Test void decidesOnJarsItDoesNotPatch() throws Exception {
        var removable = SecureJar.from(jar(this.dir.resolve("stdlib.jar"), "kotlin.stdlib", List.of(), Map.of("kotlin/Unit.class", "")));
        var bridge = SecureJar.from(jar(this.dir.resolve("bridge.jar"), "bridge", List.of("kotlin.stdlib"), Map.of()));
        var mixed = SecureJar.from(jar(this.dir.resolve("mixed.jar"), "mixed", List.of(), Map.of("kotlin/Unit.class", "", "com/example/Mixed.class", "")));
        var unrelated = SecureJar.from(jar(this.dir.resolve("other.jar"), null, List.of(), Map.of("com/example/Other.class", "")));

        assertEquals(KotlinJarPatcher.Outcome.REMOVE, KotlinJarPatcher.patch(removable, KLF).outcome());
        assertEquals(KotlinJarPatcher.Outcome.BRIDGE, KotlinJarPatcher.patch(bridge, KLF).outcome());
        var skipped = KotlinJarPatcher.patch(mixed, KLF);
        assertEquals(KotlinJarPatcher.Outcome.SKIPPED, skipped.outcome());
        assertEquals(Set.of("kotlin"), skipped.strippedPackages());
        assertEquals(Set.of("kotlin", "com.example"), mixed.getPackages());
        assertEquals(KotlinJarPatcher.Outcome.UNTOUCHED, KotlinJarPatcher.patch(unrelated, KLF).outcome());
    }

    @Test void filterProvidersRebuildsPartlyStrippedProvidersAndRecordsEmptyServices() {
        var untouched = new SecureJar.Provider("A", List.of("com.x.A"));
        var removedClasses = new ArrayList<String>();
        var removedServices = new ArrayList<String>();

        var result = KotlinJarPatcher.filterProviders(List.of(
            untouched, new SecureJar.Provider("S", List.of("kotlin.A", "com.x.B")), new SecureJar.Provider("T", List.of("kotlin.C"))
        ), Set.of("kotlin"), removedClasses, removedServices);

        // assertSame requires a provider with nothing to strip to be passed through as the same
        // instance, not a copy.
        assertSame(untouched, result.get(0));
        assertEquals(List.of(untouched, new SecureJar.Provider("S", List.of("com.x.B"))), result);
        // Each dropped class is recorded as "service -> class". T lost its only class, so it is
        // also listed as an emptied service and left out of the result, while S is rebuilt with
        // com.x.B alone.
        assertEquals(List.of("S -> kotlin.A", "T -> kotlin.C"), removedClasses);
        assertEquals(List.of("T"), removedServices);
    }

    @Test void selectRemovalsKeepsWhatStayingFilesRequire() throws Exception {
        var mod = SecureJar.from(jar(this.dir.resolve("m.jar"), "m", List.of("a"), Map.of("m/M.class", "")));
        var required = SecureJar.from(jar(this.dir.resolve("a.jar"), "a", List.of(), Map.of("kotlin/A.class", "")));
        var chained = SecureJar.from(jar(this.dir.resolve("b.jar"), "b", List.of("a"), Map.of()));
        var free = SecureJar.from(jar(this.dir.resolve("c.jar"), "c", List.of(), Map.of("kotlin/C.class", "")));
        var orphaned = SecureJar.from(jar(this.dir.resolve("d.jar"), "d", List.of("c"), Map.of()));
        var empty = SecureJar.from(jar(this.dir.resolve("e.jar"), "e", List.of(), Map.of()));

        // Candidates are required and free, bridges are chained, orphaned and empty. Traced: m
        // stays and requires a, so required stays and chained, which requires a, stays too. free
        // is needed by no staying file and goes, which leaves orphaned requiring only the removed
        // c, so it goes as well. empty requires nothing and stays. Function.identity() fits
        // because these lists already hold SecureJars.
        var removed = KotlinJarPatcher.selectRemovals(List.of(mod, required, chained, free, orphaned, empty),
            List.of(required, free), List.of(chained, orphaned, empty), Function.identity());

        assertEquals(List.of(free, orphaned), removed);
    }

    @Test void setupModsWithoutKlfJarChangesNothing() throws Exception {
        var file = new ModFile(jar(this.dir.resolve("lib.jar"), null, List.of(), Map.of("kotlin/Unit.class", "")));
        var mods = new ArrayList<>(List.of(file));
        // The instance is never used; only its construction matters before the callback fires.
        new TransformationService();

        PreloadingTricksCallbacks.SETUP_MODS.fire(it -> it.onSetupMods(new ModManager<>(mods)));

        // The only mod is a library holding kotlin, and the test expects it neither dropped from
        // the list nor stripped.
        assertEquals(List.of(file), mods);
        assertEquals(Set.of("kotlin"), file.getSecureJar().getPackages());
    }
}
