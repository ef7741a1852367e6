package com.dortaria.diffusion.client.features.control.clients;

import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.callbacks.Stream;
import com.dortaria.diffusion.client.security.authentication.Authenticator;
import com.dortaria.diffusion.client.session.Feature;

import java.util.concurrent.CompletableFuture;

/**
 * Feature that allows a session to authenticate other sessions on behalf of
 * the server.
 */
public interface AuthenticationControl extends Feature {

    /**
     * Register an authentication handler.
     *
     * @param handlerName the name of the handler, as configured at the server
     * @param authenticator the authenticator to register
     * @return a future that completes with the registration of the handler
     */
    CompletableFuture<Registration> setAuthenticationHandler(
        String handlerName,
        ControlAuthenticator authenticator);

    /**
     * An authenticator registered by a control session; it is also told when
     * the registration is closed or fails.
     */
    interface ControlAuthenticator extends Authenticator, Stream {
    }
}
