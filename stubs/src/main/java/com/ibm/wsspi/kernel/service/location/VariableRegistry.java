/* Stand-in for the server's variable registry: ${name} is resolved from the system properties. */
package com.ibm.wsspi.kernel.service.location;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VariableRegistry {

    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]*)}");

    /**
     * Resolves each ${name} that is set as a system property and leaves the others as they are.
     */
    public String resolveString(String s) {
        return VARIABLE.matcher(s).replaceAll(m -> Matcher.quoteReplacement(System.getProperty(m.group(1), m.group())));
    }
}
