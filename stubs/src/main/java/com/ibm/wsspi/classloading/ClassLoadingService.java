/* Stand-in for the server's class loading service: child class loaders over the containers' jars. */
package com.ibm.wsspi.classloading;

import com.ibm.wsspi.adaptable.module.Container;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ClassLoadingService {

    private final Map<String, ClassLoader> _loaders = new ConcurrentHashMap<String, ClassLoader>();

    public ClassLoaderIdentity createIdentity(String domain, String id) {
        return new ClassLoaderIdentity(domain, id);
    }

    public ClassLoaderConfiguration createClassLoaderConfiguration() {
        return new ClassLoaderConfiguration();
    }

    /**
     * A class loader over the containers' jars, under the one made for the parent id, or under the server's own where none was.
     */
    public ClassLoader createChildClassLoader(List<Container> classpath, ClassLoaderConfiguration config) {
        URL[] urls = new URL[classpath.size()];
        try {
            for (int i = 0; i < urls.length; i++)
                urls[i] = classpath.get(i).getDelegate().getJar().toURI().toURL();
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
        ClassLoader parent = _loaders.getOrDefault(String.valueOf(config._parentId), getClass().getClassLoader());
        ClassLoader cl = new URLClassLoader(String.valueOf(config._id), urls, parent);
        _loaders.put(String.valueOf(config._id), cl);
        return cl;
    }
}
