/* Stand-in for the server's trace and message service: messages from the registered resource bundle, errors and trace to standard error. */
package com.ibm.websphere.ras;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

public class Tr {

    static final List<TraceComponent> _components = new CopyOnWriteArrayList<TraceComponent>();

    public static TraceComponent register(Class<?> c, String group, String bundleName) {
        TraceComponent t = new TraceComponent(c, group, bundleName);
        _components.add(t);
        return t;
    }

    /**
     * Applies a trace specification such as JMSApi=all: each component of the group gets that level and its listener is called.
     */
    public static void setTraceSpecification(String spec) {
        // Only a single group=level pair with a java.util.logging level works here; the server's
        // specification also joins pairs with colons and accepts levels such as detail or debug,
        // on which Level.parse throws in this stub.
        String[] groupAndLevel = spec.split("=");
        Level level = Level.parse(groupAndLevel[1].toUpperCase(Locale.ROOT));
        for (TraceComponent t : _components) {
            if (t._group.equals(groupAndLevel[0])) {
                t._level = level;
                if (t._listener != null)
                    t._listener.traceStateChanged();
            }
        }
    }

    public static String formatMessage(TraceComponent tc, String key, Object... args) {
        ResourceBundle messages = ResourceBundle.getBundle(tc._bundleName, Locale.getDefault(), tc._class.getClassLoader());
        return MessageFormat.format(messages.getString(key), args);
    }

    public static void error(TraceComponent tc, String key, Object... args) {
        System.err.println(formatMessage(tc, key, args));
    }

    public static void debug(TraceComponent tc, String msg, Object... objs) {
        if (tc.isDebugEnabled())
            print(tc, "", msg, objs);
    }

    public static void entry(TraceComponent tc, String method, Object... args) {
        if (tc.isEntryEnabled())
            print(tc, "> ", method, args);
    }

    public static void exit(TraceComponent tc, String method, Object... returned) {
        if (tc.isEntryEnabled())
            print(tc, "< ", method, returned);
    }

    private static void print(TraceComponent tc, String kind, String text, Object[] objs) {
        System.err.println("[" + tc._group + "] " + kind + text + " " + Arrays.toString(objs));
    }
}
