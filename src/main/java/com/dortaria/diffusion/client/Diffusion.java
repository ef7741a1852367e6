package com.dortaria.diffusion.client;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.session.SessionFactory;
import com.dortaria.diffusion.client.session.proxy.ProxyAuthenticationFactory;
import com.dortaria.diffusion.client.topics.TopicSelectors;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.datatype.DataTypes;

import java.util.Set;

/**
 * A singleton used to access the API. API will be sessions, topics and features etc.
 *
 */
public enum Diffusion {
    /**
     * The only constant. Its constructor runs once, during class initialisation, so every static
     * method shares one delegate.
     */
    GLOBALS;

    /**
     * Return the session factory.
     *
     * @return The session factory to be used to start sessions with Diffusion servers.
     */
    public static SessionFactory sessions() {
        // Each static accessor forwards to the delegate loaded in the constructor; none adds
        // behaviour of its own.
        return GLOBALS.delegate.getSessionFactory();
    }

    /**
     * Returns a factory for creating credentials.
     *
     * @return A factory for creating credentials.
     */
    public static Credentials.Factory credentials() {
        return GLOBALS.delegate.getCredentialsFactory();
    }

    /**
     * Returns a factory used for creating and parsing topic selectors.
     *
     * @return The factory to be used for creating topic selectors.
     */
    public static TopicSelectors topicSelectors() {
        return GLOBALS.delegate.getTopicSelectors();
    }

    /**
     * Returns a factory used for creating proxy authentication credentials.
     *
     * @return The factory to be used for creating proxy authentication credentials.
     */
    public static ProxyAuthenticationFactory proxyAuthentication() {
        return GLOBALS.delegate.getProxyAuthenticationFactory();
    }

    /**
     * Returns a factory used for manipulating data types.
     *
     * @return The factory for data types
     */
    public static DataTypes dataTypes() {
        return GLOBALS.delegate.getDataTypes();
    }

    /**
     * Escape parameters that must be escaped for Diffusion.
     *
     * @param string The value to be escaped
     *
     * @return The escaped value.
     */
    public static String escape(String string) {
        return GLOBALS.delegate.escape(string);
    }

    /**
     * Builds a topic specification of the given type through the delegate.
     */
    public static TopicSpecification newTopicSpecification(TopicType topicType) {
        return GLOBALS.delegate.newTopicSpecification(topicType);
    }

    /**
     * Returns a factory for creating topic update constraints.
     *
     * @return A factory for creating topic update constraints.
     */
    public static UpdateConstraint.Factory updateConstraints() {
        return GLOBALS.delegate.updateConstraints();
    }

    /**
     * Returns a set of roles, represented by the {@code roles} string
     *
     * @param roles The string format of a set of roles
     *
     * @return A set of roles,
     */
    public static Set<String> stringToRoles(String roles) {
        return GLOBALS.delegate.stringToRoles(roles);
    }

    /**
     * Returns a string representation of the given roles
     *
     * @param roles A set of roles
     *
     * @return The string representation of the given roles
     */
    public static String rolesToString(Set<String> roles) {
        return GLOBALS.delegate.rolesToString(roles);
    }

    /**
     * The loaded class must implement this and have an accessible no-argument constructor.
     */
    public interface Implementation {
        SessionFactory getSessionFactory();

        Credentials.Factory getCredentialsFactory();

        TopicSelectors getTopicSelectors();

        ProxyAuthenticationFactory getProxyAuthenticationFactory();

        DataTypes getDataTypes();

        TopicSpecification newTopicSpecification(TopicType topicType);

        UpdateConstraint.Factory updateConstraints();

        Set<String> stringToRoles(String roles);

        String rolesToString(Set<String> roles);

        String escape(String string);
    }

    /**
     * Assigned only in the constructor.
     */
    private Implementation delegate;

    /**
     * Loads the implementation by name through this class's loader, so the API has no compile-time
     * dependency on it.
     */
    Diffusion() {
        final String implementation = "com.dortaria.diffusion.client.impl.SessionGlobals";
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Implementation> clazz =
                (Class<? extends Implementation>) getClass().getClassLoader().loadClass(implementation);
            // Class.newInstance passes on any exception thrown by the constructor without wrapping
            // it.
            delegate = clazz.newInstance();
        }
        catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
            // Thrown while the enum is initialised. The first access then fails with
            // ExceptionInInitializerError, and later accesses fail with NoClassDefFoundError.
            throw new IllegalArgumentException(e);
        }
    }
}
