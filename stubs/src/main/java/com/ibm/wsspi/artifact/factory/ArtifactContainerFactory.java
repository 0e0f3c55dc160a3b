/* Stand-in for the server's artifact container factory. */
package com.ibm.wsspi.artifact.factory;

import com.ibm.wsspi.artifact.ArtifactContainer;

import java.io.File;

import org.osgi.framework.Bundle;

public class ArtifactContainerFactory {

    public ArtifactContainer getContainer(File cacheDir, Bundle bundle) {
        return new ArtifactContainer(bundle, null, cacheDir);
    }
}
