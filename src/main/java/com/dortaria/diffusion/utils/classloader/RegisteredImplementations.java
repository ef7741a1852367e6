package com.dortaria.diffusion.utils.classloader;

import com.dortaria.diffusion.exceptions.DiffusionRuntimeException;
import com.dortaria.diffusion.utils.CharsetUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Utilities for service registration via resources.
 *
 */
@Immutable
public final class RegisteredImplementations {

    private RegisteredImplementations() {
    }

    /**
     * Returns all lines of the specified resource.
     * <p>
     * Lines are stripped of comments and trimmed so consist of just the resource content.
     *
     * @param classLoader the service classloader
     * @param resourceName the full resource name
     * @return the resource lines
     * @throws IOException if a read error occurs
     */
    public static List<String> allResourceLines(
            final ClassLoader classLoader,
            final String resourceName)
        throws IOException {

        // Lines from every matching resource are appended in the order the classloader returns
        // them, so the same line can appear more than once. Callers that need unique entries must
        // deduplicate themselves.
        final List<String> result = new ArrayList<String>();
        // A null classloader falls back to the system classloader's resources rather than failing.
        final Enumeration<URL> resources =
            classLoader == null ? ClassLoader.getSystemResources(resourceName) : classLoader.getResources(
                resourceName);
        final Set<String> seenURLs = new HashSet<String>();

        while (resources.hasMoreElements()) {
            final URL url = resources.nextElement();
            final String urlString = url.toString();
            // The same resource URL can be reported more than once, for example through parent and
            // child loaders. Keying on the URL string reads each file only once.
            if (seenURLs.contains(urlString)) {
                continue;
            }
            seenURLs.add(urlString);
            // Open connection and disable caching.
            final URLConnection conn = url.openConnection();
            // Turning off caching makes the data come from the resource itself. Without it, a jar
            // that has been replaced could still be served from a stale cached copy.
            conn.setUseCaches(false);
            try (final InputStream in = conn.getInputStream()) {
                // Resource files are always decoded as UTF-8, whatever the platform default
                // charset is.
                try (final BufferedReader reader = new BufferedReader(new InputStreamReader(in, CharsetUtils.UTF8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Everything from the first '#' to the end of the line is a comment. A
                        // line such as "a.B # note" yields "a.B", and a line that is only a
                        // comment yields nothing.
                        final int comment = line.indexOf('#');
                        if (comment >= 0) {
                            line = line.substring(0, comment);
                        }
                        line = line.trim();
                        // Blank lines, and lines that were only a comment, are skipped.
                        if (line.length() > 0) {
                            result.add(line);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns implementations of the specified type that are registered with the specified resource
     * using the same classloader that loaded the base class. Each line of the resource is considered
     * to be a class name.
     *
     * @param resourceName the full resource name
     * @param clz the base class
     * @param <T> the base class type
     * @return the registered implementations
     * @throws RegistrationException if a registered class can't be loaded or does not implement the
     *         expected interface
     */
    public static <T> List<Class<? extends T>> loadRegisteredImplementations(
            final String resourceName,
            final Class<T> clz)
        throws RegistrationException {

        // Registrations are looked up through the base class's own loader. For a bootstrap-loaded
        // class that loader is null, which falls back to the system loader.
        return loadRegisteredImplementations(resourceName, clz, clz.getClassLoader());
    }

    /**
     * Returns implementations of the specified type that are registered with the specified resource
     * in the specified classloader. Each line of the resource is considered to be a class name.
     *
     * @param resourceName the full resource name
     * @param clz the base class
     * @param classLoader the classloader for the registrations
     * @param <T> the base class type
     * @return the registered implementations
     * @throws RegistrationException if a registered class can't be loaded or does not implement the
     *         expected interface
     */
    public static <T> List<Class<? extends T>> loadRegisteredImplementations(
            final String resourceName,
            final Class<T> clz,
            final ClassLoader classLoader)
        throws RegistrationException {

        final List<String> names;
        try {
            names = allResourceLines(classLoader, resourceName);
        }
        catch (final IOException e) {
            throw new RegistrationException("Failed to load implementation", e);
        }
        // Duplicate names across resources are loaded once, and the first occurrence fixes the
        // position in the result.
        final Set<String> seen = new HashSet<String>(names.size());
        final List<Class<? extends T>> result = new ArrayList<Class<? extends T>>(names.size());
        for (final String implementationName : names) {
            if (seen.add(implementationName)) {
                try {
                    // Classes are resolved through the loader passed in, the same loader used to
                    // find the resource files. A null loader falls back to the system loader.
                    final Class<?> implementationClass = Class.forName(
                        implementationName,
                        true,
                        classLoader == null ? ClassLoader.getSystemClassLoader() : classLoader);
                    if (clz.isAssignableFrom(implementationClass)) {
                        result.add(implementationClass.asSubclass(clz));
                    }
                    else {
                        // One bad entry aborts the whole load. No partial list is returned.
                        throw new RegistrationException(implementationName + " does not implement " + clz.getName());
                    }
                }
                catch (final ClassNotFoundException e) {
                    throw new RegistrationException("Could not load '" + implementationName + "'", e);
                }
            }
        }
        return result;
    }

    /**
     * Exception for problems with implementation registration.
     *
     */
    @Immutable
    public static final class RegistrationException extends DiffusionRuntimeException {

        private static final long serialVersionUID = 2374192249254540313L;

        /**
         * Constructor.
         *
         * @param message the message
         */
        RegistrationException(String message) {
            super(message);
        }

        /**
         * Constructor.
         *
         * @param message the message
         * @param cause the cause
         */
        RegistrationException(String message, Exception cause) {
            super(message, cause);
        }
    }
}
