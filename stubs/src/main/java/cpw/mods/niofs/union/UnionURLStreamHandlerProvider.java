/*
 * Stand-in for securejarhandler's URL handler of the union: scheme, which no registry serves. Classes in the host's
 * module layers get union: code sources, and turning those into URLs needs a handler. The JDK's class loader
 * asks it for a connection to read the permissions from, and gets none.
 */
package cpw.mods.niofs.union;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.spi.URLStreamHandlerProvider;

public class UnionURLStreamHandlerProvider extends URLStreamHandlerProvider {
    @Override public URLStreamHandler createURLStreamHandler(String protocol) {
        return !"union".equals(protocol) ? null : new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL url) throws IOException { throw new IOException("union: URLs can't be opened here"); }
        };
    }
}
