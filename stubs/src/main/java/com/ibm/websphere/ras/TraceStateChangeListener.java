/* Stand-in for the server's trace listener: called when its trace component's level is set. */
package com.ibm.websphere.ras;

public interface TraceStateChangeListener {

    void traceStateChanged();
}
