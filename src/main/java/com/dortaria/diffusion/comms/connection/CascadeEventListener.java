package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.client.session.SessionAttributes.Transport;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Interface for objects interested in events occurring during execution of
 * a cascade process.
 *
 */
public interface CascadeEventListener {

    /**
     * No operation listener.
     */
    CascadeEventListener NOOP = new Noop();

    /**
     * Logging listener.
     */
    CascadeEventListener LOGGING = new Logging();

    /**
     * Method invoked upon successful connection.
     */
    void onConnection();

    /**
     * Method invoked when connecting on a new transport.
     * @param transport the transport being attempted
     */
    void onConnectionAttempt(Transport transport);

    /**
     * Method invoked when all the server details provided have been tried
     * and the cascade process has failed.
     */
    void onTransportsExhausted();

    /**
     * Method invoked if connection attempt receives a non-retryable response.
     */
    void onFatalConnectionException();

    /**
     * No-operation listener.
     */
    @Immutable
    class Noop implements CascadeEventListener {
        /**
         * Private constructor; the only instance is CascadeEventListener.NOOP.
         */
        private Noop() {
            // No instances
        }

        @Override
        public void onConnection() {
            // Do nothing
        }

        @Override
        public void onConnectionAttempt(Transport transport) {
            // Do nothing
        }

        @Override
        public void onTransportsExhausted() {
            // Do nothing
        }

        @Override
        public void onFatalConnectionException() {
            // Do nothing
        }
    }

    /**
     * Logging listener.
     */
    @Immutable
    class Logging implements CascadeEventListener {
        private static final Logger LOG = I18nLogger.getLogger(Logging.class);

        /**
         * Private constructor; the only instance is CascadeEventListener.LOGGING.
         */
        private Logging() {
            // No instances
        }

        @Override
        public void onConnection() {
            LOG.trace("Connection established");
        }

        @Override
        public void onConnectionAttempt(final Transport transport) {
            // Logged at debug so each transport tried is visible, while success and exhaustion are
            // only logged at trace.
            LOG.debug("Attempting to connect with {}", transport);
        }

        @Override
        public void onTransportsExhausted() {
            LOG.trace("All transports have been attempted");
        }

        @Override
        public void onFatalConnectionException() {
            // Called just before the cascade rethrows a SessionException, closing the channel and
            // ending the cascade.
            LOG.debug("A non-retriable response was received from the server");
        }
    }
}
