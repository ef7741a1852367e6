package com.dortaria.diffusion.utils;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.KeyManagerFactory;

/**
 * Hides differences between Java virtual machine implementations.
 */
public final class JVMSupport {

    private JVMSupport() {
        // Prevent instantiation
    }

    /**
     * Returns a key manager factory for this JVM's default key manager algorithm, whose name
     * differs between JVM vendors.
     *
     * @return a new key manager factory
     * @throws NoSuchAlgorithmException if no provider supports the default algorithm
     */
    public static KeyManagerFactory getKeyManagerFactory() throws NoSuchAlgorithmException {
        // The algorithm name comes from the ssl.KeyManagerFactory.algorithm security property. The
        // returned factory still has to be initialised before use.
        return KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    }
}
