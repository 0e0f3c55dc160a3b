/* Stand-in for the server's trace component: a group's java.util.logging level and its listener. */
package com.ibm.websphere.ras;

import java.util.logging.Level;

public class TraceComponent {

    final Class<?> _class;
    final String _group;
    final String _bundleName;
    volatile Level _level = Level.INFO;
    volatile TraceStateChangeListener _listener;

    TraceComponent(Class<?> c, String group, String bundleName) {
        _class = c;
        _group = group;
        _bundleName = bundleName;
    }

    public static boolean isAnyTracingEnabled() {
        return Tr._components.stream().anyMatch(TraceComponent::isEntryEnabled);
    }

    public boolean isEntryEnabled() {
        return _level.intValue() <= Level.FINER.intValue();
    }

    public boolean isDebugEnabled() {
        return _level.intValue() <= Level.FINEST.intValue();
    }

    public Level getLoggerLevel() {
        return _level;
    }

    public void setLoggerForCallback(TraceStateChangeListener listener) {
        _listener = listener;
    }
}
