/* Stand-in for the server's class loader configuration. */
package com.ibm.wsspi.classloading;

public class ClassLoaderConfiguration {

    ClassLoaderIdentity _id;
    ClassLoaderIdentity _parentId;

    public void setId(ClassLoaderIdentity id) {
        _id = id;
    }

    public void setParentId(ClassLoaderIdentity parentId) {
        _parentId = parentId;
    }
}
