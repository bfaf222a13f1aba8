package dev.welrotro.klf.compat.kff;

import cpw.mods.jarhandling.SecureJar;
import cpw.mods.jarhandling.impl.Jar;
import cpw.mods.jarhandling.impl.ModuleJarMetadata;
import cpw.mods.jarhandling.impl.SimpleJarMetadata;

import dev.welrotro.klf.compat.kff.accessors.JarAccessor;
import dev.welrotro.klf.compat.kff.accessors.ModJarMetadataAccessor;
import dev.welrotro.klf.compat.kff.accessors.SimpleJarMetadataAccessor;

import java.lang.module.ModuleDescriptor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraftforge.fml.loading.moddiscovery.ModJarMetadata;

/**
 * Logic for removing packages that KLF provides from another mod's jar.
 */
final class KotlinJarPatcher {
    private KotlinJarPatcher() { }

    /**
     * What should happen to a jar.
     *
     * <ul>
     *     <li>{@link #UNTOUCHED} - it contains no duplicated packages, leave it alone.</li>
     *     <li>{@link #PATCHED} - duplicated packages were removed from it, it stays loaded.</li>
     *     <li>{@link #REMOVE} - KLF provides every package it has, and because it has a module-info the only way to
     *     handle it is dropping the whole jar.</li>
     *     <li>{@link #BRIDGE} - a jar with a module-info and no packages at all. It is only removed together with
     *     modules it requires, see {@link #selectRemovals(Collection, List, List, Function)}.</li>
     *     <li>{@link #SKIPPED} - it can't be patched. If it contains duplicated packages, it stays and module
     *     resolution may fail.</li>
     * </ul>
     */
    enum Outcome { UNTOUCHED, PATCHED, REMOVE, BRIDGE, SKIPPED }

    /**
     * The decision for one jar plus everything that was removed, so KLF can log about it.
     *
     * @param outcome the decision
     * @param strippedPackages packages that KLF provides and that were removed
     * @param removedProviderClasses {@code "service -> className"} implementations that were removed
     * @param removedServices services that have no implementation left and were removed too
     * @param reason why the jar was skipped, {@code null} otherwise
     */
    record Result(
        Outcome outcome,
        Set<String> strippedPackages,
        List<String> removedProviderClasses,
        List<String> removedServices,
        String reason
    ) {
        static Result of(Outcome outcome, Set<String> strippedPackages, String reason) {
            return new Result(outcome, strippedPackages, List.of(), List.of(), reason);
        }
    }

    /**
     * Decides what should happen to {@code secureJar}. If necessary this strips all packages that {@code klfPackages}
     * contains from it.
     *
     * @param secureJar the secure jar to patch
     * @param klfPackages packages KLF itself provides
     * @return what was done with the jar
     */
    static Result patch(SecureJar secureJar, Set<String> klfPackages) {
        // Only the Jar implementation is handled, because the accessors read and replace its
        // internals. Other implementations come back with an empty stripped set, which the caller
        // logs at debug level and doesn't count.
        if (!(secureJar instanceof Jar jar)) return Result.of(Outcome.SKIPPED, Set.of(), "unsupported SecureJar implementation " + secureJar.getClass().getName());

        var packages = jar.getPackages();
        // Empty jars with a module-info are decided on later, in selectRemovals()
        if (packages.isEmpty() && JarAccessor.getMetadata(jar) instanceof ModuleJarMetadata) return Result.of(Outcome.BRIDGE, Set.of(), null);

        // The stripped set is the overlap with KLF's packages. For example, packages {kotlin,
        // kotlin.collections, com.example} with KLF packages {kotlin, kotlin.collections} strip
        // two packages and leave {com.example}.
        var strippedPackages = packages.stream()
            .filter(klfPackages::contains)
            .collect(Collectors.toUnmodifiableSet());
        // A jar without a module-info and without packages also ends here.
        if (strippedPackages.isEmpty()) return Result.of(Outcome.UNTOUCHED, Set.of(), null);

        var remainingPackages = packages.stream()
            .filter(it -> !strippedPackages.contains(it))
            .collect(Collectors.toUnmodifiableSet());
        var metadata = JarAccessor.getMetadata(jar);

        // A jar with a module-info can't be patched, only removed as a whole, which selectRemovals() decides on
        if (metadata instanceof ModuleJarMetadata) {
            // The stripped packages are returned for REMOVE and SKIPPED too. This lets the caller
            // tell skips that leave duplicates apart from skips that don't matter.
            if (remainingPackages.isEmpty()) return Result.of(Outcome.REMOVE, strippedPackages, "library with a module-info, all packages provided by KLF");

            return Result.of(Outcome.SKIPPED, strippedPackages, "library with a module-info, which can't be patched, and packages KLF doesn't provide: " + sorted(remainingPackages));
        }

        // This check runs before anything is changed, so a skipped jar is never partly patched.
        if (!(metadata instanceof SimpleJarMetadata) && !(metadata instanceof ModJarMetadata)) return Result.of(Outcome.SKIPPED, strippedPackages, "unsupported metadata implementation " + (metadata == null ? "null" : metadata.getClass().getName()));

        var removedProviders = new ArrayList<String>();
        var removedServices = new ArrayList<String>();
        // The jar's own provider list collects the removals reported in the result. The metadata
        // copy is filtered separately below, and its removals are thrown away.
        var filteredProviders = filterProviders(jar.getProviders(), strippedPackages, removedProviders, removedServices);

        // The jar's packages and providers are replaced only after every skip check has passed.
        JarAccessor.setPackages(jar, remainingPackages);
        JarAccessor.setProviders(jar, filteredProviders);

        if (metadata instanceof SimpleJarMetadata simpleMetadata) {
            // Simple metadata keeps its own package set and provider list, so it gets the same
            // filtering as the jar.
            var filteredMetadataProviders = filterProviders(simpleMetadata.providers(), strippedPackages, new ArrayList<>(), new ArrayList<>());

            SimpleJarMetadataAccessor.setPkgs(simpleMetadata, remainingPackages);
            SimpleJarMetadataAccessor.setProviders(simpleMetadata, filteredMetadataProviders);
        } else {
            // ModJarMetadata has no package or provider setters here. Only its descriptor is
            // reset, after the jar's packages and providers were already replaced.
            ModJarMetadataAccessor.resetDescriptor((ModJarMetadata) metadata);
        }

        // The lists are copied so the result doesn't change if the working lists do.
        return new Result(Outcome.PATCHED, strippedPackages, List.copyOf(removedProviders), List.copyOf(removedServices), null);
    }

    /**
     * Removes service implementations that live in stripped packages. A service whose implementations all get removed
     * is removed entirely.
     *
     * @param providers providers to filter
     * @param strippedPackages packages that KLF provides and that were removed
     * @param removedClassesOut "{@code service -> className}" for all removed implementations
     * @param removedServicesOut services that have no implementation left
     * @return providers without implementations from duplicated packages
     */
    static List<SecureJar.Provider> filterProviders(List<SecureJar.Provider> providers, Set<String> strippedPackages, List<String> removedClassesOut, List<String> removedServicesOut) {
        // A provider with no removed implementations is kept as the same object. A partly affected
        // one is rebuilt with the remaining implementations, and one with none left is dropped and
        // its service recorded. For example, service S with [kotlin.A, com.x.B] and stripped
        // {kotlin} keeps [com.x.B] and records "S -> kotlin.A".
        var result = new ArrayList<SecureJar.Provider>(providers.size());
        for (var provider : providers) {
            var implementations = provider.providers();
            var remainingImplementations = implementations.stream()
                .filter(it -> !strippedPackages.contains(packageOf(it)))
                .toList();
            if (remainingImplementations.size() == implementations.size()) result.add(provider);
            else {
                implementations.stream()
                    .filter(it -> strippedPackages.contains(packageOf(it)))
                    .forEach(it -> removedClassesOut.add(provider.serviceName() + " -> " + it));

                if (remainingImplementations.isEmpty()) removedServicesOut.add(provider.serviceName());
                else result.add(new SecureJar.Provider(provider.serviceName(), remainingImplementations));
            }
        }

        return List.copyOf(result);
    }

    /**
     * Package of a fully qualified class name. The default package is the empty string.
     *
     * @param className fully qualified class name
     * @return package of the class name
     */
    static String packageOf(String className) {
        // "a.b.C" gives "a.b", "a.b.C$D" gives "a.b" and "Foo" gives "".
        var lastDot = className.lastIndexOf('.');
        return lastDot < 0 ? "" : className.substring(0, lastDot);
    }

    /**
     * Modules that the module-info of {@code secureJar} requires, without {@code static} and mandated dependencies.
     * Jars without a module-info require none.
     *
     * @param secureJar secure jar
     * @return module names the jar requires
     */
    static Set<String> requiredModules(SecureJar secureJar) {
        if (!(secureJar instanceof Jar jar)) return Set.of();
        if (!(JarAccessor.getMetadata(jar) instanceof ModuleJarMetadata metadata)) return Set.of();

        return requiredModules(metadata.descriptor());
    }

    /**
     * Modules that {@code descriptor} requires, without {@code static} and mandated dependencies.
     *
     * @param descriptor descriptor to inspect
     * @return module names the descriptor requires
     */
    static Set<String> requiredModules(ModuleDescriptor descriptor) {
        var required = new HashSet<String>();
        for (var requires : descriptor.requires()) {
            // Static requires aren't needed at run time, and mandated ones are always present.
            // Skipping both means they never keep a candidate or orphan a bridge.
            if (requires.modifiers().contains(ModuleDescriptor.Requires.Modifier.STATIC)) continue;
            if (requires.modifiers().contains(ModuleDescriptor.Requires.Modifier.MANDATED)) continue;

            required.add(requires.name());
        }

        return required;
    }

    /**
     * Decides which of the {@link Outcome#REMOVE} and {@link Outcome#BRIDGE} candidates can be removed from the mod
     * list. A candidate is kept when a file that stays requires its module, and a bridge is kept unless it requires a
     * module that is being removed. The decision is repeated until it no longer changes.
     *
     * @param all every file, the requirements are checked against these
     * @param candidates {@link Outcome#REMOVE} candidates
     * @param bridges {@link Outcome#BRIDGE} candidates
     * @param jarOf secure jar of a file
     * @return the subset of {@code candidates} and {@code bridges} that is safe to remove
     */
    static <T> List<T> selectRemovals(Collection<T> all, List<T> candidates, List<T> bridges, Function<T, SecureJar> jarOf) {
        // This starts by assuming every candidate and bridge is removed, and each pass only takes
        // entries out. The loop therefore ends once a pass changes nothing or the list is empty.
        var removals = new ArrayList<T>(candidates);
        removals.addAll(bridges);

        boolean changed = true;
        while (changed && !removals.isEmpty()) {
            // Names are recomputed each pass from what is still being removed.
            var removedModuleNames = new HashSet<String>();
            for (T it : removals) {
                removedModuleNames.add(jarOf.apply(it).name());
            }

            // A bridge is removed only while it requires a module that is itself being removed. A
            // bridge with no requirements always stays.
            changed = removals.removeIf(it ->
                bridges.contains(it) && safeRequiredModules(jarOf.apply(it)).stream().noneMatch(removedModuleNames::contains)
            );

            var requiredModuleNames = new HashSet<String>();
            for (T it : all) {
                // Files that are being removed don't keep anything alive.
                if (removals.contains(it)) continue;

                requiredModuleNames.addAll(safeRequiredModules(jarOf.apply(it)));
            }

            // Whatever a remaining file requires stays. This can free a bridge on the next pass.
            // For example, if mod M requires candidate A and bridge B requires A, A stays in this
            // pass and B stays in the next.
            changed |= removals.removeIf(it -> requiredModuleNames.contains(jarOf.apply(it).name()));
        }

        return removals;
    }

    /**
     * A jar whose requirements can't be read counts as requiring nothing.
     */
    private static Set<String> safeRequiredModules(SecureJar secureJar) {
        try {
            return requiredModules(secureJar);
        } catch (RuntimeException | LinkageError ignored) {
            return Set.of();
        }
    }

    /**
     * Sorting keeps log output stable.
     */
    static List<String> sorted(Set<String> values) {
        return values.stream().sorted().toList();
    }
}
