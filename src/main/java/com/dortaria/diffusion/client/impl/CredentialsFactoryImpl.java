/*
 * Turns the three kinds of client credentials (none, password, custom bytes) into Credentials
 * values by handing each to CredentialsImpl.
 */
package com.dortaria.diffusion.client.impl;

import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.client.types.impl.CredentialsImpl;

import net.jcip.annotations.Immutable;

/**
 * Client implementation of {@link Credentials.Factory}.
 */
@Immutable
public final class CredentialsFactoryImpl implements Credentials.Factory {

    @Override
    public Credentials noCredentials() {
        // The same shared constant is returned on every call, so callers may compare the result by
        // identity.
        return CredentialsImpl.NO_CREDENTIALS;
    }

    @Override
    public Credentials password(String password) {
        return CredentialsImpl.createPasswordCredentials(password);
    }

    @Override
    public Credentials custom(byte[] bytes) {
        // The byte array goes to the constructor as given; this method neither copies nor checks
        // it.
        return new CredentialsImpl(Credentials.Type.CUSTOM, bytes);
    }
}
