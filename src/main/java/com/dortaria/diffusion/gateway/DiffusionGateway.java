package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.client.session.SessionEstablishmentException;
import com.dortaria.diffusion.client.session.SessionFactory;

import java.net.URL;
import java.time.Instant;
import java.util.Map;

/**
 * Static methods for accessing Gateways.
 *
 */
public enum DiffusionGateway {

    /**
     * The instance.
     */
    GLOBALS;

    /**
     * The delegate.
     */
    private Implementation delegate;

    /**
     * Create the GLOBALS instance.
     */
    private DiffusionGateway() {
        // The implementation is loaded by name at run time, so this package compiles without a
        // dependency on the client implementation classes.
        final String implementation = "com.dortaria.diffusion.client.impl.GatewayImplementation";

        try {
            // The cast is unchecked because loadClass returns a raw Class; a class that doesn't
            // implement Implementation fails later, at the assignment of newInstance.
            @SuppressWarnings("unchecked")
            final Class<? extends Implementation> clazz =
                (Class<? extends Implementation>)getClass().getClassLoader().loadClass(implementation);

            // Needs a public no-argument constructor. Any failure here happens while the enum is
            // initialized, so every static method of this type fails from then on.
            delegate = clazz.newInstance();
        }
        catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
            // Wrapped as unchecked because an enum constructor can't declare checked exceptions.
            throw new IllegalArgumentException(e);
        }
    }


    /**
     * Create a factory to create or recover sessions.
     * <p>
     * The supplied identity will be used to deal with session recovery.
     *
     * @param gatewayType The identity type
     * @param gatewayId A unique identity string
     *
     * @return a session factory
     */
    public static SessionFactory sessions(String gatewayType, String gatewayId) {
        // All static methods forward to the single delegate created when GLOBALS is initialized.
        return GLOBALS.delegate.newSessionFactory(gatewayType, gatewayId);
    }


    /**
     * Create a factory for sessions.
     *
     * @param gatewayType The identity type
     * @param gatewayId A unique identity string
     * @param url URL to register with
     * @param httpMethod The HTTP method to use, or null
     * @param httpHeaders HTTP headers to send with the request, or null
     * @param payload Content of the HTTP request, or null
     * @return a session factory
     * @throws SessionEstablishmentException If the Gateway could not be registered
     */
    public static SessionFactory sessions(
            String gatewayType,
            String gatewayId,
            URL url,
            String httpMethod,
            Map<String, String> httpHeaders,
            String payload) throws SessionEstablishmentException {
        // Unlike the two-argument form, this variant registers with the given URL and can throw
        // SessionEstablishmentException when registration fails; method, headers and payload may
        // be null.
        return GLOBALS.delegate.newSessionFactory(gatewayType, gatewayId, url, httpMethod, httpHeaders,
            payload);
    }


    /**
     * Create a status item.
     *
     * @param level severity
     * @param timestamp associated time
     * @param title title of item
     * @param description further information
     *
     * @return a status item
     */
    public static Gateway.StatusItem newStatusItem(Gateway.StatusItem.Level level, Instant timestamp, String title,
            String description) {
        return GLOBALS.delegate.newStatusItem(level, timestamp, title, description);
    }


    /**
     * Interface for gateway implementation.
     */
    public interface Implementation {
        /**
         * Create a factory to create or recover sessions.
         * <p>
         * The supplied identity will be used to deal with session recovery.
         *
         * @param type The identity type
         * @param id A unique identity string
         *
         * @return a session factory
         */
        SessionFactory newSessionFactory(String type, String id);


        /**
         * Create a factory for sessions.
         *
         * @param type The identity type
         * @param id A unique identity string
         * @param registrationUrl URL to register with
         * @param registrationMethod The HTTP method to use, or null
         * @param registrationHeaders HTTP headers to send with the request, or null
         * @param registrationBody Content of the HTTP request, or null
         * @return a session factory
         * @throws SessionEstablishmentException If the Gateway could not be registered
         */
        SessionFactory newSessionFactory(
                String type,
                String id,
                URL registrationUrl,
                String registrationMethod,
                Map<String, String> registrationHeaders,
                String registrationBody) throws SessionEstablishmentException;


        /**
         * Create a status item.
         *
         * @param level severity
         * @param timestamp associated time
         * @param title title of item
         * @param details further information
         *
         * @return a status item
         */
        Gateway.StatusItem newStatusItem(Gateway.StatusItem.Level level, Instant timestamp, String title,
                String details);
    }

    /**
     * Default maximum queue size.
     */
    public static final int DEFAULT_MAXIMUM_QUEUE_SIZE = 10000;

    /**
     * Default size for the input buffer in bytes.
     */
    public static final int DEFAULT_INPUT_BUFFER_SIZE = 512 * 1024;

    /**
     * Default size for the output buffer in bytes.
     */
    public static final int DEFAULT_OUTPUT_BUFFER_SIZE = 512 * 1024;
}
