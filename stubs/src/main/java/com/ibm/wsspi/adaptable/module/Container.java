/* Stand-in for the server's adaptable container: wraps an artifact container. */
package com.ibm.wsspi.adaptable.module;

import com.ibm.wsspi.artifact.ArtifactContainer;

public class Container {

    private final ArtifactContainer _delegate;

    Container(ArtifactContainer delegate) {
        _delegate = delegate;
    }

    public ArtifactContainer getDelegate() {
        return _delegate;
    }
}
