/* Stand-in for the JMS client's trace: switches the level of the client's logger. */
package com.ibm.ws.wmqcsi.trace;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TraceImpl {

    private static final Logger _logger = Logger.getLogger("com.ibm.ws.wmqcsi");

    public static void setTraceOn(Boolean on) {
        _logger.setLevel(on ? Level.ALL : Level.INFO);
        System.out.println("JMS client trace " + (on ? "on" : "off"));
    }
}
