/* Stand-in for the server's resource adapter bundle service, which the resource adapter runtime calls. */
package com.ibm.ws.jca.rar;

import com.ibm.wsspi.classloading.ClassLoaderIdentity;

public interface ResourceAdapterBundleService {

    void setClassLoaderID(ClassLoaderIdentity classloaderId);
}
