/*
 * Links KLF's jar to the other mod jars during early loading through Preloading Tricks callbacks:
 * it registers its own jar as a dependency source, and when mods are set up it compares every
 * other mod file with the packages of the jar named "klf". Each file goes through
 * KotlinJarPatcher.patch; PATCHED and SKIPPED results are counted and logged at once, while REMOVE
 * and BRIDGE results are gathered and passed together to selectRemovals. Only the files it returns
 * leave the mod list, in a single removeAll call. Separately, initialize installs
 * OrphanedBridgeFilter on ModLauncher's plugin layer.
 */
package dev.welrotro.klf.compat.kff;

import cpw.mods.jarhandling.SecureJar;
import cpw.mods.modlauncher.api.IEnvironment;
import cpw.mods.modlauncher.api.ITransformationService;
import cpw.mods.modlauncher.api.ITransformer;
import cpw.mods.modlauncher.api.IncompatibleEnvironmentException;
import cpw.mods.niofs.union.UnionPath;

import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraftforge.fml.loading.moddiscovery.ModFile;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import settingdust.preloading_tricks.api.ModManager;
import settingdust.preloading_tricks.api.PreloadingTricksCallbacks;
import settingdust.preloading_tricks.api.modlauncher.ModLauncherPreloadingCallbacks;

public class TransformationService implements ITransformationService {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * A LinkageError from Preloading Tricks' API is logged and rethrown as IllegalStateException,
     * so construction of the service fails instead of continuing without the callbacks.
     */
    public TransformationService() {
        try {
            this.registerCallbacks();
        } catch (LinkageError error) {
            var message = "KLF could not register its early Kotlin jar compatibility callbacks. "
                + "Install a compatible Forge release of Preloading Tricks, and check the original error below.";
            LOGGER.error(message, error);
            throw new IllegalStateException(message, error);
        }
    }

    /**
     * Kept separate so the constructor can catch linkage errors from Preloading Tricks' API.
     */
    private void registerCallbacks() {
        ModLauncherPreloadingCallbacks.COLLECT_ADDITIONAL_DEPENDENCY_SOURCES.register(manager -> {
            try {
                // Adds the jar this service is loaded from as a dependency source
                var selfPath = Path.of(TransformationService.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                manager.add(((UnionPath) selfPath).getFileSystem().getPrimaryPath(), "magnetic_service");
            } catch (URISyntaxException e) {
                // The callback can't throw checked exceptions, so the URISyntaxException is
                // wrapped.
                throw new RuntimeException(e);
            }
        });
        PreloadingTricksCallbacks.SETUP_MODS.register(manager -> {
            // Forge's mod manager holds ModFiles
            @SuppressWarnings("unchecked")
            var modManager = (ModManager<ModFile>) manager;
            this.patchMods(modManager);
        });
    }

    private void patchMods(ModManager<ModFile> modManager) {
        ModFile klfFile = null;
        // The loop never breaks, so if several jars are named "klf" the last one in the list is
        // used.
        for (var mod : modManager.all()) if (mod.getSecureJar().name().equals("klf")) klfFile = mod;
        if (klfFile == null) {
            LOGGER.warn("KLF jar not found in the mod list, skipping the early Kotlin jar compatibility patch.");
            return;
        }

        Set<String> klfPackages;
        Set<String> klfServices;
        // A failure here aborts the whole patch before any other jar has been touched.
        try {
            klfPackages = packagesOf(klfFile.getSecureJar());
            klfServices = servicesOf(klfFile.getSecureJar());
        } catch (RuntimeException | LinkageError error) {
            LOGGER.error("KLF could not read its own packages from {}, skipping the early Kotlin jar compatibility patch.", describe(klfFile), error);
            return;
        }

        var patched = 0;
        var skipped = 0;
        var removalCandidates = new ArrayList<ModFile>();
        var bridges = new ArrayList<ModFile>();

        for (var modFile : List.copyOf(modManager.all())) {
            if (modFile == klfFile) continue;

            KotlinJarPatcher.Result result;
            try {
                // On a PATCHED result, patch has already rewritten the jar's packages, providers
                // and metadata in place.
                result = KotlinJarPatcher.patch(modFile.getSecureJar(), klfPackages);
            } catch (RuntimeException | LinkageError error) {
                LOGGER.warn(
                    "KLF could not patch {}. If it bundles Kotlin, module resolution may fail on duplicate packages.",
                    describe(modFile), error
                );
                // An exception counts as skipped, the same as a SKIPPED result that had duplicated
                // packages.
                skipped++;
                continue;
            }

            switch (result.outcome()) {
                case UNTOUCHED -> { }
                case PATCHED -> {
                    patched++;
                    LOGGER.info(
                        "Patched {}: removed {} package(s) KLF provides, the jar stays loaded.",
                        describe(modFile), result.strippedPackages().size()
                    );
                    LOGGER.debug("Removed packages from {}: {}", describe(modFile), KotlinJarPatcher.sorted(result.strippedPackages()));
                    if (!result.removedProviderClasses().isEmpty()) {
                        LOGGER.debug("Removed service implementations from {}: {}", describe(modFile), result.removedProviderClasses());
                    }

                    // Removed services that KLF doesn't provide itself are lost entirely
                    var lostServices = result.removedServices().stream().filter(service -> !klfServices.contains(service)).toList();
                    if (!lostServices.isEmpty()) LOGGER.warn(
                        "{} no longer provides these services, because all their implementations are in packages KLF provides: {}",
                        describe(modFile), lostServices
                    );
                    if (lostServices.size() != result.removedServices().size()) {
                        LOGGER.debug("Removed services from {} that KLF also provides: {}", describe(modFile), result.removedServices().stream().filter(klfServices::contains).toList());
                    }
                }
                case REMOVE -> removalCandidates.add(modFile);
                case BRIDGE -> bridges.add(modFile);
                case SKIPPED -> {
                    // An empty strippedPackages here comes only from an unsupported SecureJar
                    // implementation, where no clash was found, so it is logged at debug level and
                    // the continue moves on to the next file without counting it.
                    if (result.strippedPackages().isEmpty()) {
                        LOGGER.debug("Not checking {} for Kotlin packages: {}", describe(modFile), result.reason());
                        continue;
                    }

                    skipped++;
                    LOGGER.warn(
                        "KLF could not patch {} ({}). It contains {} package(s) KLF also provides, so module resolution may fail: {}",
                        describe(modFile), result.reason(), result.strippedPackages().size(), KotlinJarPatcher.sorted(result.strippedPackages())
                    );
                }
            }
        }

        // Every file is passed as all, so requirements from any staying jar, including KLF's own
        // and UNTOUCHED ones, keep a candidate in the list.
        var removed = KotlinJarPatcher.selectRemovals(modManager.all(), removalCandidates, bridges, ModFile::getSecureJar);

        // Bridges that stay are neither logged nor counted as skipped; only removed bridges are
        // reported.
        for (var modFile : bridges) {
            if (removed.contains(modFile)) LOGGER.info(
                "Removed empty library {} from the mod list: it contains no classes and only requires modules that "
                    + "were removed because KLF provides them: {}",
                describe(modFile), KotlinJarPatcher.sorted(KotlinJarPatcher.requiredModules(modFile.getSecureJar()))
            );
        }

        // A candidate missing from removed was kept because a file that stays requires its module
        // name, so it still counts as skipped.
        for (var modFile : removalCandidates) {
            if (removed.contains(modFile)) {
                LOGGER.info(
                    "Removed library {} from the mod list: KLF provides all its packages, and its " +
                        "module-info can't be patched. It has no mods.toml, so no mod depends on it by mod ID.",
                    describe(modFile)
                );
                continue;
            }

            skipped++;
            LOGGER.warn(
                "Kept library {} although KLF provides all its packages, because another module requires module {}. Module resolution may fail on duplicate packages.",
                describe(modFile), modFile.getSecureJar().name()
            );
        }

        // Removal happens only after every decision, so selectRemovals evaluated requirements
        // against the complete list.
        if (!removed.isEmpty()) modManager.removeAll(removed);

        // The removed count includes both library candidates and bridges.
        LOGGER.info(
            "KLF Kotlin jar compatibility: patched {} jar(s), removed {} library jar(s), could not patch {} jar(s).",
            patched, removed.size(), skipped
        );
    }

    /**
     * Uses the file path when it is non-empty; otherwise the jar name plus its module URI, or just
     * the name if reading the URI throws.
     */
    private static String describe(ModFile modFile) {
        var path = modFile.getFilePath().toString();
        if (!path.isEmpty()) return path;

        var secureJar = modFile.getSecureJar();
        var name = secureJar.name();
        try {
            return name + " (" + secureJar.moduleDataProvider().uri() + ")";
        } catch (RuntimeException ignored) {
            return name;
        }
    }

    /**
     * Service names only; KLF's implementation class names play no part in the comparison.
     */
    private static Set<String> servicesOf(SecureJar secureJar) {
        return secureJar.getProviders().stream().map(SecureJar.Provider::serviceName).collect(Collectors.toSet());
    }

    private static Set<String> packagesOf(SecureJar secureJar) {
        return secureJar.getPackages();
    }

    @Override
    public @NotNull String name() {
        return "KLF-KFF-Compat";
    }

    @Override
    public void initialize(IEnvironment environment) {
        // Filters empty Kotlin bridge modules out of the plugin layer
        OrphanedBridgeFilter.install();
    }

    @Override
    public void onLoad(IEnvironment env, Set<String> otherServices) throws IncompatibleEnvironmentException { }

    @Override
    public @NotNull List<ITransformer> transformers() {
        // The service only uses the loading callbacks and registers no class transformers.
        return List.of();
    }
}
