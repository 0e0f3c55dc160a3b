/*
 * Runs WMQService in the OSGi framework that Launcher starts afresh for each test, reaching it
 * through the service registered with type=wmqJms. It checks how long the service lives, what
 * errors a null class loader identity gives, and whether the client loads with its trace tied to
 * the JMSApi group.
 */
package com.ibm.ws.wmq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.websphere.ras.Tr;
import com.ibm.ws.jca.rar.ResourceAdapterBundleService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

import stubs.Launcher;

/**
 * What WMQService does, as SCR binds and activates it in the stand-in server.
 */
public class WMQServiceTest {

    private Launcher _server;

    @Before
    public void start() throws Exception {
        // Storage is cleaned on first init, so bundle data such as cache folders never carries
        // over between tests.
        _server = new Launcher(new File("target/felix-test"));
    }

    @After
    public void stop() throws Exception {
        _server.stop();
        // Keeps a location set by one test from changing another test's unset case.
        System.clearProperty("wmqJmsClient.rar.location");
    }

    @Test
    public void registeredWhileItsReferencesAreThere() throws Exception {
        assertNotNull(_server.wmqJms());
        // Index 0 is WsLocationAdmin; without it the component's service is expected to go.
        _server._services.get(0).unregister();
        assertNull(_server.wmqJms());
    }

    @Test
    public void nullClassLoaderIdReportsTheLocation() throws Exception {
        String unset = message();
        assertTrue(unset, unset.startsWith("CWSJY0035E"));
        System.setProperty("wmqJmsClient.rar.location", "/nowhere");
        String invalid = message();
        assertTrue(invalid, invalid.startsWith("CWSJY0034E") && invalid.contains("/nowhere"));
    }

    private String message() throws Exception {
        try {
            _server.wmqJms().setClassLoaderID(null);
            // Not caught below, because the catch takes only IllegalArgumentException.
            throw new AssertionError("no IllegalArgumentException");
        } catch (IllegalArgumentException x) {
            return x.getMessage();
        }
    }

    @Test
    public void loadsTheClientAndKeepsItsTraceInStep() throws Exception {
        Logger client = Logger.getLogger("com.ibm.ws.wmqcsi");
        PrintStream out = System.out;
        ByteArrayOutputStream said = new ByteArrayOutputStream();
        System.setOut(new PrintStream(said, true));
        try {
            ResourceAdapterBundleService service = _server.wmqJms();
            service.setClassLoaderID(_server._classLoadingService.createIdentity("RAR", "wmqJms"));
            Bundle bundle = FrameworkUtil.getBundle(service.getClass());
            // WASComponent prints its own code source, so the client class must have come from the
            // cached wmqcsi.jar.
            assertTrue(said.toString(), said.toString().contains("cache/wmqcsi.jar registered with " + bundle));
            for (String dir : new String[] { "cache", "overlayDirectory", "cacheDirForOverlayContent" })
                assertTrue(dir, bundle.getDataFile(dir).isDirectory());

            Tr.setTraceSpecification("JMSApi=finer");
            assertEquals(Level.ALL, client.getLevel());
            Tr.setTraceSpecification("JMSApi=finest");
            Tr.setTraceSpecification("JMSApi=fine");
            assertEquals(Level.INFO, client.getLevel());
            // finer (400) turns client trace on, finest (300) must leave it on without a second
            // trace on, and fine (500) turns it off; the line separator after each println keeps
            // split from dropping a match.
            assertEquals(said.toString(), 1, said.toString().split("trace on").length - 1);
        } finally {
            System.setOut(out);
        }
    }
}
