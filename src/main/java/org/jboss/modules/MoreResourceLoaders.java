package org.jboss.modules;

import java.util.jar.JarFile;

public class MoreResourceLoaders {
    /**
     * Private so this holder of static factory methods is never instantiated.
     */
    private MoreResourceLoaders() {}

    /**
     * Create a resource loader that obtains its classes and resources from the given JAR file.
     *
     * @param name the resource loader name
     * @param jarFile the JAR file to read
     * @param relativePath the relative path handed to the loader
     * @return the new resource loader
     */
    public static ResourceLoader createJarResourceLoader(final String name, final JarFile jarFile, final String relativePath) {
        // Each call builds a new loader; the JAR file is neither opened nor closed here.
        return new JarFileResourceLoader(name, jarFile, relativePath);
    }
}
