/* Stand-in for the server's adaptable module factory. */
package com.ibm.wsspi.adaptable.module;

import com.ibm.wsspi.artifact.ArtifactContainer;

import java.io.File;

public class AdaptableModuleFactory {

    /**
     * This stub ignores both folders, while the server's factory uses them to overlay the
     * container.
     */
    public Container getContainer(File overlayDirectory, File cacheDirForOverlayContent, ArtifactContainer container) {
        return new Container(container);
    }
}
