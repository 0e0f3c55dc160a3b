/*
 * Stand-in for the application server: starts an embedded Felix framework with Felix SCR, registers the stand-in kernel
 * services and installs the component's bundle; main then calls setClassLoaderID as the resource adapter runtime does,
 * applies the trace specifications given as arguments, and stops the server.
 */
package stubs;

import com.ibm.websphere.ras.Tr;
import com.ibm.ws.jca.rar.ResourceAdapterBundleService;
import com.ibm.wsspi.adaptable.module.AdaptableModuleFactory;
import com.ibm.wsspi.artifact.factory.ArtifactContainerFactory;
import com.ibm.wsspi.classloading.ClassLoadingService;
import com.ibm.wsspi.kernel.service.location.VariableRegistry;
import com.ibm.wsspi.kernel.service.location.WsLocationAdmin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;

public class Launcher {

    private static final String[] BUNDLES = { "org.osgi.util.function.Function", "org.osgi.util.promise.Promise",
        "org.osgi.service.component.ComponentContext", "org.apache.felix.scr.impl.Activator", "com.ibm.ws.wmq.WMQService" };

    private static final String PACKAGES = "com.ibm.websphere.ras,com.ibm.ws.jca.rar,com.ibm.wsspi.adaptable.module,com.ibm.wsspi.artifact,"
        + "com.ibm.wsspi.artifact.factory,com.ibm.wsspi.classloading,com.ibm.wsspi.kernel.service.location,com.ibm.wsspi.kernel.service.utils";

    public final Framework _framework;
    public final BundleContext _context;
    public final ClassLoadingService _classLoadingService = new ClassLoadingService();
    /** The kernel services, in the order WsLocationAdmin, ClassLoadingService, ArtifactContainerFactory, AdaptableModuleFactory, VariableRegistry. */
    public final List<ServiceRegistration<?>> _services = new ArrayList<ServiceRegistration<?>>();

    public Launcher(File storage) throws Exception {
        _framework = new FrameworkFactory().newFramework(Map.of(Constants.FRAMEWORK_STORAGE, storage.getPath(), Constants.FRAMEWORK_STORAGE_CLEAN,
            Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT, Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, PACKAGES));
        _framework.start();
        _context = _framework.getBundleContext();
        _services.add(_context.registerService(WsLocationAdmin.class, new WsLocationAdmin(), null));
        _services.add(_context.registerService(ClassLoadingService.class, _classLoadingService, null));
        _services.add(_context.registerService(ArtifactContainerFactory.class, new ArtifactContainerFactory(), null));
        _services.add(_context.registerService(AdaptableModuleFactory.class, new AdaptableModuleFactory(), null));
        _services.add(_context.registerService(VariableRegistry.class, new VariableRegistry(), null));
        List<Bundle> bundles = new ArrayList<Bundle>();
        for (String c : BUNDLES) {
            Class<?> inBundle = Class.forName(c, false, Launcher.class.getClassLoader());
            bundles.add(_context.installBundle("reference:" + inBundle.getProtectionDomain().getCodeSource().getLocation()));
        }
        for (Bundle b : bundles)
            b.start();
    }

    /** The wmqJms resource adapter bundle service, or null where none is registered. */
    public ResourceAdapterBundleService wmqJms() throws Exception {
        var refs = _context.getServiceReferences(ResourceAdapterBundleService.class, "(type=wmqJms)");
        return refs.isEmpty() ? null : _context.getService(refs.iterator().next());
    }

    public void stop() throws Exception {
        _framework.stop();
        _framework.waitForStop(0);
    }

    public static void main(String[] args) throws Exception {
        Launcher server = new Launcher(new File("target/felix"));
        try {
            String location = System.getProperty("wmqJmsClient.rar.location");
            server.wmqJms().setClassLoaderID(location != null && new File(location).exists() ? server._classLoadingService.createIdentity("RAR", "wmqJms") : null);
            for (String spec : args)
                Tr.setTraceSpecification(spec);
        } finally {
            server.stop();
        }
    }
}
