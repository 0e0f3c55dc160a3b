/* Stand-in for an entry of the server's artifact container. */
package com.ibm.wsspi.artifact;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class ArtifactEntry {

    private final URL _url;
    private final File _cacheDir;

    ArtifactEntry(URL url, File cacheDir) {
        _url = url;
        _cacheDir = cacheDir;
    }

    /**
     * A container over a copy of this jar entry in the cache folder.
     */
    public ArtifactContainer convertToContainer() {
        File copy = new File(_cacheDir, new File(_url.getPath()).getName());
        try (InputStream in = _url.openStream()) {
            Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new ArtifactContainer(null, copy, _cacheDir);
    }
}
