/* Stand-in for the JMS client's registration with the server: keeps the class loader it is given. */
package com.ibm.ws.wmqcsi;

public class WASComponent {

    static ClassLoader _loader;

    public static void register(ClassLoader loader) {
        _loader = loader;
        System.out.println("JMS client from " + WASComponent.class.getProtectionDomain().getCodeSource().getLocation() + " registered with " + loader);
    }
}
