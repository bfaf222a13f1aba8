/*
 * Stand-in for securejarhandler's Jar, which no registry serves. It reads the jar's name, packages and services the
 * way the JDK's module finder does, and answers from its own fields afterwards.
 */
package cpw.mods.jarhandling.impl;

import cpw.mods.jarhandling.JarMetadata;
import cpw.mods.jarhandling.SecureJar;

import java.lang.module.ModuleDescriptor;
import java.lang.module.ModuleFinder;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

public class Jar implements SecureJar, SecureJar.ModuleDataProvider {
    private final Path path;
    private final JarMetadata metadata;
    private final Set<String> packages;
    private final List<Provider> providers;

    /**
     * @param metadataOf makes the metadata from the descriptor that the JDK finds in the jar
     */
    public Jar(Path path, Function<ModuleDescriptor, JarMetadata> metadataOf) {
        var found = ModuleFinder.of(path).findAll().iterator().next().descriptor();
        this.path = path;
        this.packages = found.packages();
        this.providers = providersOf(found);
        this.metadata = metadataOf.apply(found);
    }

    public static List<Provider> providersOf(ModuleDescriptor descriptor) {
        return descriptor.provides().stream().map(it -> new Provider(it.service(), it.providers())).toList();
    }

    @Override public String name() { return this.metadata.name(); }

    @Override public Set<String> getPackages() { return this.packages; }

    @Override public List<Provider> getProviders() { return this.providers; }

    @Override public ModuleDataProvider moduleDataProvider() { return this; }

    @Override public URI uri() { return this.path.toUri(); }

    @Override public ModuleDescriptor descriptor() { return this.metadata.descriptor(); }
}
