/* Stand-in for the server's class loader identity. */
package com.ibm.wsspi.classloading;

public class ClassLoaderIdentity {

    private final String _domain;
    private final String _id;

    ClassLoaderIdentity(String domain, String id) {
        _domain = domain;
        _id = id;
    }

    public String getDomain() {
        return _domain;
    }

    public String getId() {
        return _id;
    }

    @Override
    public String toString() {
        return _domain + ":" + _id;
    }
}
