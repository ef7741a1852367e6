package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;

import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * Interface for registering a session properties listener/stream.
 */
public interface SessionPropertiesRegistration {

    /**
     * Register a session properties listener to receive the specified session
     * properties of any authenticated session.
     *
     * @param propertyKeys the names of the session properties the client
     * is interested in receive notifications from
     * @param listener SessionPropertiesListener to receive notifications
     * about the specified session properties of any authenticated session
     */
    void register(Set<String> propertyKeys, ClientControl.SessionPropertiesListener listener);

    /**
     * Register a session properties stream on the client that does not add any
     * server-side state.
     *
     * @param propertyKeys the names of the session properties the client
     * is interested in receive notifications from
     * @param stream Client stream
     * @return Registration the registration
     */
    CompletableFuture<Registration> register(
            Set<String> propertyKeys,
            ClientControl.SessionPropertiesStream stream);

}
