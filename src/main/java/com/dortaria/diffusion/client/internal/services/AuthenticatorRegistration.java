package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.features.control.clients.AuthenticationControl;

import java.util.concurrent.CompletableFuture;

/**
 * Interface for registering an authenticator for the purpose of authentication.
 *
 */
public interface AuthenticatorRegistration {

    /**
     * Register the authenticator.
     * @param name the name of the authenticator
     * @param authenticator the authenticator to register
     * @return a future representing the register request
     */
    CompletableFuture<Registration> register(String name, AuthenticationControl.ControlAuthenticator authenticator);
}
