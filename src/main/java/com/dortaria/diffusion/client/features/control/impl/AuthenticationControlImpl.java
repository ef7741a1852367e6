/*
 * Registers a named authenticator for the session by null-checking both arguments and handing them
 * to the registration object supplied at construction. That registration object does the actual
 * registering and produces the returned future. The client and session go to the superclass, and
 * the registration object is the only state kept here.
 */
package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.features.control.clients.AuthenticationControl;
import com.dortaria.diffusion.client.features.impl.AbstractFeature;
import com.dortaria.diffusion.client.internal.services.AuthenticatorRegistration;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

/**
 * {@link AuthenticationControl} implementation.
 */
public final class AuthenticationControlImpl extends AbstractFeature
        implements AuthenticationControl {

    /**
     * Fixed at construction and used by every call to setAuthenticationHandler.
     */
    private final AuthenticatorRegistration authenticatorRegistration;

    /**
     * Constructor.
     *
     * @param client the client
     * @param session the session
     * @param authenticatorRegistration registration for authenticators
     */
    public AuthenticationControlImpl(
            Session client,
            InternalSession session,
            AuthenticatorRegistration authenticatorRegistration ) {
        super( client, session );
        this.authenticatorRegistration = authenticatorRegistration;
    }

    @Override
    public CompletableFuture<Registration> setAuthenticationHandler(
            String handlerName,
            final ControlAuthenticator authenticator ) {

        // Both arguments are checked before register is called, so a null name or authenticator
        // throws NullPointerException from this method. The returned future is the one produced by
        // register.
        return authenticatorRegistration.register(
                Objects.requireNonNull( handlerName, "handlerName is null" ),
                Objects.requireNonNull( authenticator, "authenticator is null" )
        );
    }

}
