package com.dortaria.diffusion.io.ssl;

import com.dortaria.diffusion.utils.JVMSupport;
import com.dortaria.diffusion.utils.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * SSL setup utilities.
 */
public final class SSLUtils {

    /**
     * Private constructor.
     */
    private SSLUtils() {
        // Nothing to do
    }

    /**
     * Load an SSL context given just Java KeyStore JKS file, and the key store file and store passwords.  Private key
     * passwords are unsupported.
     * 
     * @param keystoreFileName a file in Java Key Store (JKS) format, containing the trusted X.509 certificates, and
     *            optional private key.
     * @param keystorePassword the password to unlock the keystore and decrypt any private keys stored in it.
     * @return an SSL context using the given credentials to secure connections.
     * @throws IOException if any underlying exception is thrown.
     */
    public static SSLContext loadSSLContext(String keystoreFileName, String keystorePassword) throws IOException {
        try {
            // Only the JKS format is accepted; a keystore in any other format fails to load and
            // surfaces as an IOException.
            KeyStore keyStore = KeyStore.getInstance("JKS");
            // The same characters unlock the store and recover private keys, so every private key
            // must share the store password.
            char[] keystorePasswordChars = keystorePassword.toCharArray();
            File keystoreFile = new File(keystoreFileName);
            try (InputStream keyStoreInputStream = Files.newInputStream(keystoreFile.toPath())) {
                keyStore.load(keyStoreInputStream, keystorePasswordChars);
                // Closed early so the file is released before the key and trust managers are
                // built; the enclosing try-with-resources closes it again on exit.
                IOUtils.closeQuietly(keyStoreInputStream);

                SSLContext context = SSLContext.getInstance("TLS");

                KeyManagerFactory keyManagerFactory = JVMSupport.getKeyManagerFactory();
                // Keys whose password differs from the store password make this throw, which is
                // rethrown below as an IOException.
                keyManagerFactory.init(keyStore, keystorePasswordChars);

                TrustManagerFactory trustManagerFactory = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // The same store supplies trust anchors, so only certificates in this file are
                // trusted as peers.
                trustManagerFactory.init(keyStore);

                // A null SecureRandom lets the provider choose its default source of randomness.
                context.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
                return context;
            }
        }
        catch (GeneralSecurityException e) {
            // Security failures are wrapped so callers deal with a single checked exception type.
            throw new IOException(e);
        }
    }

}
