package dev.welrotro.klf.compat.kff;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

/**
 * Writes the jar files that the tests run on.
 */
final class TestJars {
    private TestJars() { }

    /**
     * @param module module name for a module-info, {@code null} for a jar without one
     * @param requires modules the module-info requires
     * @param entries file names and contents; a class file only needs its name
     */
    static Path jar(Path file, String module, List<String> requires, Map<String, String> entries) throws IOException {
        try (var out = new JarOutputStream(Files.newOutputStream(file))) {
            if (module != null) {
                var writer = new ClassWriter(0);
                writer.visit(Opcodes.V9, Opcodes.ACC_MODULE, "module-info", null, null, null);
                var moduleVisitor = writer.visitModule(module, 0, null);
                moduleVisitor.visitRequire("java.base", Opcodes.ACC_MANDATED, null);
                requires.forEach(it -> moduleVisitor.visitRequire(it, 0, null));
                writer.visitEnd();
                out.putNextEntry(new JarEntry("module-info.class"));
                out.write(writer.toByteArray());
            }
            for (var entry : entries.entrySet()) {
                out.putNextEntry(new JarEntry(entry.getKey()));
                out.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }
}
