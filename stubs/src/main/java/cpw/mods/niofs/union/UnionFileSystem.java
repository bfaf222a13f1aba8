/*
 * Stand-in for securejarhandler's UnionFileSystem, which no registry serves: the file system over one jar. It only
 * tells which jar that is; nothing calls the rest.
 */
package cpw.mods.niofs.union;

import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.WatchService;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.nio.file.spi.FileSystemProvider;
import java.util.Set;

public class UnionFileSystem extends FileSystem {
    private final Path primaryPath;

    UnionFileSystem(Path primaryPath) { this.primaryPath = primaryPath; }

    public Path getPrimaryPath() { return this.primaryPath; }

    /**
     * From here on every method throws in this stub, whereas securejarhandler's UnionFileSystem
     * serves the jar's entries through them.
     */
    @Override public FileSystemProvider provider() { throw new UnsupportedOperationException(); }

    @Override public void close() { throw new UnsupportedOperationException(); }

    @Override public boolean isOpen() { throw new UnsupportedOperationException(); }

    @Override public boolean isReadOnly() { throw new UnsupportedOperationException(); }

    @Override public String getSeparator() { throw new UnsupportedOperationException(); }

    @Override public Iterable<Path> getRootDirectories() { throw new UnsupportedOperationException(); }

    @Override public Iterable<FileStore> getFileStores() { throw new UnsupportedOperationException(); }

    @Override public Set<String> supportedFileAttributeViews() { throw new UnsupportedOperationException(); }

    @Override public Path getPath(String first, String... more) { throw new UnsupportedOperationException(); }

    @Override public PathMatcher getPathMatcher(String syntaxAndPattern) { throw new UnsupportedOperationException(); }

    @Override public UserPrincipalLookupService getUserPrincipalLookupService() { throw new UnsupportedOperationException(); }

    @Override public WatchService newWatchService() { throw new UnsupportedOperationException(); }
}
