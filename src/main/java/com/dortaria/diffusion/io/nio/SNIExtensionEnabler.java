package com.dortaria.diffusion.io.nio;

import java.util.Arrays;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

/**
 * Enables SNI Extension on an SSL engine in a NIO-safe way.
 */
public final class SNIExtensionEnabler {
    private SNIExtensionEnabler() {
    }

    /**
     * Enables SNI extension on a given SSL Engine. Note that this must be called prior to the engine being "watched"
     * by the NIO framework.
     *
     * @param engine the SSL engine to set SNI information on.
     * @param host the target host name, used in the domain name match.
     */
    public static void enableSNI(SSLEngine engine, String host) {
        // Change a copy of the parameters and set it back, so the engine's other settings are
        // kept.
        SSLParameters params = engine.getSSLParameters();
        // The cast makes the list a List of SNIServerName, the type setServerNames accepts.
        // SNIHostName throws IllegalArgumentException for a null or invalid host name.
        params.setServerNames(Arrays.asList((SNIServerName) new SNIHostName(host)));
        engine.setSSLParameters(params);
    }
}
