/*
 * An OSGi declarative services component, published as a ResourceAdapterBundleService with the
 * property type=wmqJms, that builds a classloader for the wmqcsi.jar client held in its bundle's
 * data area. The container injects the class loading, location, artifact container and adaptable
 * module factory services, and activate records the owning bundle. That bundle must be set before
 * setClassLoaderID runs. With a parent identity, setClassLoaderID wraps the jar as the only
 * classpath entry of a child loader, registers this component's loader with a class loaded from
 * it, and looks up a static trace method. The nested listener then forwards each change of the
 * JMSApi trace level to that method, once per change.
 */
package com.ibm.ws.wmq;

import com.ibm.websphere.ras.Tr;
import com.ibm.websphere.ras.TraceComponent;
import com.ibm.websphere.ras.TraceStateChangeListener;
import com.ibm.ws.jca.rar.ResourceAdapterBundleService;
import com.ibm.wsspi.adaptable.module.AdaptableModuleFactory;
import com.ibm.wsspi.adaptable.module.Container;
import com.ibm.wsspi.artifact.ArtifactContainer;
import com.ibm.wsspi.artifact.ArtifactEntry;
import com.ibm.wsspi.artifact.factory.ArtifactContainerFactory;
import com.ibm.wsspi.classloading.ClassLoaderConfiguration;
import com.ibm.wsspi.classloading.ClassLoaderIdentity;
import com.ibm.wsspi.classloading.ClassLoadingService;
import com.ibm.wsspi.kernel.service.location.VariableRegistry;
import com.ibm.wsspi.kernel.service.location.WsLocationAdmin;
import com.ibm.wsspi.kernel.service.utils.FileUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Reference;

/**
 * Component for the resource adapter instance.
 */
@Component(service = ResourceAdapterBundleService.class, configurationPolicy = ConfigurationPolicy.IGNORE, property = { "type=wmqJms" })
public class WMQService implements ResourceAdapterBundleService {

    // Bundle that owns this component, captured in activate; supplies the data directories, the
    // bundle context used to find the variable registry, and the bundle the artifact container is
    // built from.
    private Bundle _bundle;

    // Injected services; each is replaced by its set method and cleared by its unset method only
    // when the same instance is withdrawn.
    private ClassLoadingService _classLoadingService;
    private WsLocationAdmin _location;
    private ArtifactContainerFactory _acf;
    private AdaptableModuleFactory _amf;

    private static final TraceComponent tc = Tr.register(WMQService.class, "WMQ.commonservices", "com.ibm.ws.wmqservice.CWSJYMessages");

    // Last trace state pushed to the client, shared through a static field by every instance and
    // listener; compareAndSet on it lets only real changes reach the client.
    private static final AtomicBoolean isTraceOn = new AtomicBoolean(Boolean.FALSE);

    // Trace component for the JMSApi group; its logger level decides whether client tracing is on,
    // and its callback is given a listener once the trace method is found.
    final TraceComponent _wmqTc = Tr.register(JMSApiTraceListener.class, "JMSApi", "com.ibm.ws.wmqcsi.CWSJYMessages");

    /**
     * Listener used to detect when trace is enabled. This callback is used to turn on trace in the JMS client.
     */
    final class JMSApiTraceListener implements TraceStateChangeListener {

        //Reference to TraceImpl.setTraceOn, looked up when the classloader is created
        final Method _traceMethod;

        /**
         * Built only in setClassLoaderID, after setTraceOn has been found through the new
         * classloader.
         */
        private JMSApiTraceListener(Method traceMethod) {
            _traceMethod = traceMethod;
        }

        @Override
        public void traceStateChanged() {
            // Trace counts as on only below FINE: FINER has the value 400, which is less than 500
            // and gives true, while FINE itself (500) or INFO (800) gives false.
            boolean localIsTraceOn = _wmqTc.getLoggerLevel().intValue() < Level.FINE.intValue();

            if (TraceComponent.isAnyTracingEnabled() && tc.isDebugEnabled())
                Tr.debug(tc, "Trace callback invoked: " + localIsTraceOn);

            // Expecting the opposite of the new state makes this succeed only on a change: stored
            // false with new true swaps and calls the client, while a repeated true finds true
            // stored and does nothing.
            if (isTraceOn.compareAndSet(!localIsTraceOn, localIsTraceOn)) {

                if (TraceComponent.isAnyTracingEnabled() && tc.isDebugEnabled())
                    Tr.debug(tc, "Trace state changed: " + localIsTraceOn);

                try {
                    // The null receiver needs setTraceOn to be static; the boolean is boxed to
                    // Boolean, which matches the parameter type used in the lookup.
                    _traceMethod.invoke(null, localIsTraceOn);
                } catch (RuntimeException ex) {
                    // Unchecked exceptions propagate, while reflective failures are only logged;
                    // the flag has already changed by then, so the same state is not retried until
                    // the level changes again.
                    throw ex;
                } catch (Exception ex) {
                    Tr.error(tc, "INTERNAL_ERROR_CWSJY0033", ex);
                }
            }
        }
    }

    //@formatter:off
    /*********************************************************************************************************/
    /** Location Service Methods                                                                             */
    /*******************************************************************************************************/
    //@formatter:on
    @Reference
    protected void setLocationService(WsLocationAdmin svc) {
        if (TraceComponent.isAnyTracingEnabled() && tc.isEntryEnabled())
            Tr.entry(tc, "setLocationService", svc);
        _location = svc;
        if (TraceComponent.isAnyTracingEnabled() && tc.isEntryEnabled())
            Tr.exit(tc, "setLocationService");
    }

    protected void unsetLocationService(WsLocationAdmin svc) {
        if (TraceComponent.isAnyTracingEnabled() && tc.isEntryEnabled())
            Tr.entry(tc, "unsetLocationService", svc);
        // Clearing only on the same instance keeps a late unset of an older service from wiping
        // out a newer one that was already set.
        if (svc == _location)
            _location = null;
        if (TraceComponent.isAnyTracingEnabled() && tc.isEntryEnabled())
            Tr.exit(tc, "unsetLocationService");
    }

    //@formatter:off
    /*********************************************************************************************************/
    /** Class Loading Service Methods                                                                        */
    /*******************************************************************************************************/
    //@formatter:on

    @Reference
    protected void setClassLoadingService(ClassLoadingService svc) {
        if (TraceComponent.isAnyTracingEnabled() && tc.isEntryEnabled())
            Tr.entry(tc, "setClassLoadingService", svc);
        _classLoadingService = svc;
        if (TraceComponent.isAnyTracingEnabled() && tc.isEntryEnabled())
            Tr.exit(tc, "setClassLoadingService");
    }

    protected void unsetClassLoadingService(ClassLoadingService svc) {
        if (TraceComponent.isAnyTracingEnabled() && tc.isEntryEnabled())
            Tr.entry(tc, "unsetClassLoadingService", svc);
        // Same identity check as the other unset methods, so a replaced service is not cleared by
        // a stale unset.
        if (svc == _classLoadingService)
            _classLoadingService = null;
        if (TraceComponent.isAnyTracingEnabled() && tc.isEntryEnabled())
            Tr.exit(tc, "unsetClassLoadingService");
    }

    //@formatter:off
    /*********************************************************************************************************/
    /** Container Factory Methods                                                                           */
    /*******************************************************************************************************/
    //@formatter:on

    @Reference
    protected void setContainerFactory(ArtifactContainerFactory svc) {
        if (TraceComponent.isAnyTracingEnabled() && tc.isEntryEnabled())
            Tr.entry(tc, "setContainerFactory", svc);
        _acf = svc;
        if (TraceComponent.isAnyTracingEnabled() && tc.isEntryEnabled())
            Tr.exit(tc, "setContainerFactory");
    }

    protected void unsetContainerFactory(ArtifactContainerFactory svc) {
        if (TraceComponent.isAnyTracingEnabled() && tc.isEntryEnabled())
            Tr.entry(tc, "unsetContainerFactory", svc);
        // Clears the factory only when the withdrawn instance is the one in use.
        if (svc == _acf)
            _acf = null;
        if (TraceComponent.isAnyTracingEnabled() && tc.isEntryEnabled())
            Tr.exit(tc, "unsetContainerFactory");
    }

    //@formatter:off
    /*********************************************************************************************************/
    /** Adaptable Module Factory Methods                                                                    */
    /*******************************************************************************************************/
    //@formatter:on
    @Reference
    protected void setAdaptableModuleFactory(AdaptableModuleFactory svc) {
        if (TraceComponent.isAnyTracingEnabled() && tc.isEntryEnabled())
            Tr.entry(tc, "setAdaptableModuleFactory", svc);
        _amf = svc;
        if (TraceComponent.isAnyTracingEnabled() && tc.isEntryEnabled())
            Tr.exit(tc, "setAdaptableModuleFactory");
    }

    protected void unsetAdaptableModuleFactory(AdaptableModuleFactory svc) {
        if (TraceComponent.isAnyTracingEnabled() && tc.isEntryEnabled())
            Tr.entry(tc, "unsetAdaptableModuleFactory", svc);
        // Clears the module factory only when the withdrawn instance is the one in use.
        if (svc == _amf)
            _amf = null;
        if (TraceComponent.isAnyTracingEnabled() && tc.isEntryEnabled())
            Tr.exit(tc, "unsetAdaptableModuleFactory");
    }

    //@formatter:off
    /*********************************************************************************************************/
    /** Component Methods                                                                                   */
    /*******************************************************************************************************/
    //@formatter:on
    /**
     * The classloader ID passed in here will be used as the parent of all other classloaders / classpaths we create here.
     */
    @Override
    public void setClassLoaderID(ClassLoaderIdentity classloaderId) {
        if (TraceComponent.isAnyTracingEnabled() && tc.isEntryEnabled())
            Tr.entry(tc, "setClassLoaderID", classloaderId);
        // A null identity always ends in an IllegalArgumentException, with an error logged first.
        if (classloaderId == null) {
            //We have been passed a null classloader ID

            BundleContext bundleContext = _bundle.getBundleContext();
            ServiceReference<VariableRegistry> varRegistryRef = bundleContext.getServiceReference(VariableRegistry.class);

            VariableRegistry varRegistry = bundleContext.getService(varRegistryRef);

            try {

                // The next check treats a result equal to the input as a variable that resolved to
                // nothing.
                String value = varRegistry.resolveString("${wmqJmsClient.rar.location}");

                String msg;

                // When the server defines no wmqJmsClient.rar.location, the string comes back
                // unchanged and the "not set" message is used; any resolved value is reported as
                // invalid and quoted in the message.
                if (value.equals("${wmqJmsClient.rar.location}")) {

                    //Report as an error that the WMQ RAR location is not set
                    msg = Tr.formatMessage(tc, "NO_RAR_LOCATION_CWSJY0035");
                    Tr.error(tc, "NO_RAR_LOCATION_CWSJY0035");

                } else {
                    //Report as an error that the value is invalid
                    msg = Tr.formatMessage(tc, "INVALID_RAR_LOCATION_CWSJY0034", value);
                    Tr.error(tc, "INVALID_RAR_LOCATION_CWSJY0034", value);
                }

                // The exception carries the same formatted text that was logged, so the caller
                // sees the same reason as the log.
                IllegalArgumentException x = new IllegalArgumentException(msg);

                if (TraceComponent.isAnyTracingEnabled() && tc.isEntryEnabled())
                    Tr.exit(tc, "setClassLoaderID", x);
                throw x;

            } finally {
                // Runs on the throwing path too, so the registry reference is always released.
                bundleContext.ungetService(varRegistryRef);
            }

        } else {

            List<Container> classpath = new ArrayList<Container>();

            // The new loader gets its own identity: parent domain "D" and id "I" become "D_RAS"
            // and "I_RAS".
            ClassLoaderIdentity id = _classLoadingService.createIdentity(classloaderId.getDomain() + "_RAS", classloaderId.getId() + "_RAS");
            ClassLoaderConfiguration config = _classLoadingService.createClassLoaderConfiguration();
            config.setId(id);

            //Data directories used to build a Container for the JMS client jar
            File cacheDir = _bundle.getDataFile("cache");

            // A directory that cannot be created is logged but not fatal; the same File is still
            // used below.
            if (!FileUtils.ensureDirExists(cacheDir)) {
                //The trace subsystem is not initialized.
                Tr.error(tc, "TRACE_NOT_INITALIZED_CWSJY0032");
            }

            // Overlay directory and its cache, handed to the adaptable module factory along with
            // the jar container.
            File overlayDirectory = _bundle.getDataFile("overlayDirectory");

            if (!FileUtils.ensureDirExists(overlayDirectory)) {
                //The trace subsystem is not initialized.
                Tr.error(tc, "TRACE_NOT_INITALIZED_CWSJY0032");
            }

            File cacheDirForOverlayContent = _bundle.getDataFile("cacheDirForOverlayContent");

            if (!FileUtils.ensureDirExists(cacheDirForOverlayContent)) {
                //The trace subsystem is not initialized.
                Tr.error(tc, "TRACE_NOT_INITALIZED_CWSJY0032");
            }

            //Get an artifact container for our root dir
            ArtifactContainer bundleContainer = _acf.getContainer(cacheDir, _bundle);

            //Get an artifact entry for the location of the JMS client
            ArtifactEntry entry = bundleContainer.getEntry("wmqcsi.jar");

            //Convert the entry to a container
            ArtifactContainer artifactContainer = entry.convertToContainer();

            //Get the manifest entry
            artifactContainer.getEntry("/META-INF/MANIFEST.MF");

            // Wraps the jar, opened as a container, in an adaptable Container; this is the only
            // classpath element.
            Container container = _amf.getContainer(overlayDirectory, cacheDirForOverlayContent, artifactContainer);
            classpath.add(container);

            // Classes not found in the jar are resolved through the identity passed in, which is
            // the parent for this loader.
            config.setParentId(classloaderId);

            ClassLoader cl = _classLoadingService.createChildClassLoader(classpath, config);

            if (TraceComponent.isAnyTracingEnabled() && tc.isDebugEnabled())
                Tr.debug(tc, "setClassLoaderID", "Classloader created" + cl);

            //Register with WASComponent, look up the trace method and set the callback on the trace component
            //so the client trace follows the WMQ trace configuration
            Method traceMethod = null;

            try {
                if (TraceComponent.isAnyTracingEnabled() && tc.isDebugEnabled())
                    Tr.debug(tc, "setClassLoaderID", "Calling register on WASComponent");

                // Loaded through the new loader, so the class comes from wmqcsi.jar and not from
                // this bundle.
                Class<?> cls = cl.loadClass("com.ibm.ws.wmqcsi.WASComponent");
                Method m = cls.getMethod("register", new Class[] { ClassLoader.class });
                // Static call with a null receiver, handing the client the classloader of this
                // component.
                m.invoke(null, new Object[] { this.getClass().getClassLoader() });

                if (TraceComponent.isAnyTracingEnabled() && tc.isDebugEnabled())
                    Tr.debug(tc, "setClassLoaderID", "Register completed");

                //Get the trace method
                Class<?> traceClass = cl.loadClass("com.ibm.ws.wmqcsi.trace.TraceImpl");
                // Looked up here and kept by the listener; it stays null if any earlier step in
                // this block failed.
                traceMethod = traceClass.getMethod("setTraceOn", new Class[] { Boolean.class });

                // Seeds the shared flag with the same below-FINE rule but does not call
                // setTraceOn, so the client is only told of later changes.
                boolean localTraceOn = _wmqTc.getLoggerLevel().intValue() < Level.FINE.intValue();
                isTraceOn.set(localTraceOn);

            } catch (RuntimeException ex) {
                // Unchecked exceptions propagate; checked ones such as a missing class or method
                // are logged and leave traceMethod null.
                throw ex;
            } catch (Exception ex) {
                //Failed to register or to find the trace method.
                Tr.error(tc, "INTERNAL_ERROR_CWSJY0033", ex);
            }

            if (TraceComponent.isAnyTracingEnabled() && tc.isDebugEnabled())
                Tr.debug(tc, "setClassLoaderID", "Creating trace state change listener");
            // Without the method no listener is registered, so client tracing does not follow the
            // JMSApi level.
            if (traceMethod != null)
                _wmqTc.setLoggerForCallback(new JMSApiTraceListener(traceMethod));
        }
        // Reached only on the non-null path, since the null path always throws.
        if (TraceComponent.isAnyTracingEnabled() && tc.isEntryEnabled())
            Tr.exit(tc, "setClassLoaderID");
    }

    // Runs after the references are bound; stores the bundle that setClassLoaderID needs for its
    // data files and service lookup.
    @Activate
    protected void activate(ComponentContext ctx, Map<String, Object> properties) {

        if (TraceComponent.isAnyTracingEnabled() && tc.isEntryEnabled())
            Tr.entry(tc, "activate", ctx, properties);

        //Set the bundle variable
        _bundle = ctx.getBundleContext().getBundle();

        if (TraceComponent.isAnyTracingEnabled() && tc.isEntryEnabled())
            Tr.exit(tc, "activate");
    }

}
