/*
 * Stand-in for securejarhandler's SecureJar, which no registry serves: a jar file as the host reads it.
 */
package cpw.mods.jarhandling;

import cpw.mods.jarhandling.impl.Jar;
import cpw.mods.jarhandling.impl.ModuleJarMetadata;
import cpw.mods.jarhandling.impl.SimpleJarMetadata;

import java.lang.module.ModuleDescriptor;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

public interface SecureJar {
    /**
     * A jar with a module-info gets {@link ModuleJarMetadata}, any other one {@link SimpleJarMetadata}.
     */
    static SecureJar from(Path path) {
        return new Jar(path, found -> found.isAutomatic()
            ? new SimpleJarMetadata(found.name(), found.packages(), Jar.providersOf(found))
            : new ModuleJarMetadata(found));
    }

    String name();

    Set<String> getPackages();

    List<Provider> getProviders();

    ModuleDataProvider moduleDataProvider();

    interface ModuleDataProvider {
        URI uri();

        ModuleDescriptor descriptor();
    }

    record Provider(String serviceName, List<String> providers) { }
}
