/*
 * Stand-in for securejarhandler's UnionPath, which no registry serves: a path in a jar's union file system. It only
 * tells which file system it belongs to; nothing calls the rest.
 */
package cpw.mods.niofs.union;

import java.net.URI;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

public class UnionPath implements Path {
    private final UnionFileSystem fileSystem;

    UnionPath(UnionFileSystem fileSystem) { this.fileSystem = fileSystem; }

    @Override public UnionFileSystem getFileSystem() { return this.fileSystem; }

    /**
     * Path queries such as isAbsolute, getParent, resolve and toUri throw
     * UnsupportedOperationException in this stub, unlike securejarhandler's UnionPath, which
     * answers them for paths in its own file system.
     */
    @Override public boolean isAbsolute() { throw new UnsupportedOperationException(); }

    @Override public Path getRoot() { throw new UnsupportedOperationException(); }

    @Override public Path getFileName() { throw new UnsupportedOperationException(); }

    @Override public Path getParent() { throw new UnsupportedOperationException(); }

    @Override public int getNameCount() { throw new UnsupportedOperationException(); }

    @Override public Path getName(int index) { throw new UnsupportedOperationException(); }

    @Override public Path subpath(int beginIndex, int endIndex) { throw new UnsupportedOperationException(); }

    @Override public boolean startsWith(Path other) { throw new UnsupportedOperationException(); }

    @Override public boolean endsWith(Path other) { throw new UnsupportedOperationException(); }

    @Override public Path normalize() { throw new UnsupportedOperationException(); }

    @Override public Path resolve(Path other) { throw new UnsupportedOperationException(); }

    @Override public Path relativize(Path other) { throw new UnsupportedOperationException(); }

    @Override public URI toUri() { throw new UnsupportedOperationException(); }

    @Override public Path toAbsolutePath() { throw new UnsupportedOperationException(); }

    @Override public Path toRealPath(LinkOption... options) { throw new UnsupportedOperationException(); }

    @Override public WatchKey register(WatchService watcher, WatchEvent.Kind<?>[] events, WatchEvent.Modifier... modifiers) { throw new UnsupportedOperationException(); }

    @Override public int compareTo(Path other) { throw new UnsupportedOperationException(); }
}
