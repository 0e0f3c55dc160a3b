/* Stand-in for the server's artifact container: the entries of a bundle, or of a jar file. */
package com.ibm.wsspi.artifact;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.jar.JarFile;

import org.osgi.framework.Bundle;

public class ArtifactContainer {

    private final Bundle _bundle;
    private final File _jar;
    private final File _cacheDir;

    /**
     * A container over the bundle's entries, or where the bundle is null over the jar's; jar entries are copied to the cache folder.
     */
    public ArtifactContainer(Bundle bundle, File jar, File cacheDir) {
        _bundle = bundle;
        _jar = jar;
        _cacheDir = cacheDir;
    }

    public ArtifactEntry getEntry(String path) {
        if (_bundle != null) {
            URL url = _bundle.getEntry(path);
            return url == null ? null : new ArtifactEntry(url, _cacheDir);
        }
        String name = path.startsWith("/") ? path.substring(1) : path;
        try (JarFile jar = new JarFile(_jar)) {
            return jar.getEntry(name) == null ? null : new ArtifactEntry(new URL("jar:" + _jar.toURI() + "!/" + name), _cacheDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public File getJar() {
        return _jar;
    }
}
