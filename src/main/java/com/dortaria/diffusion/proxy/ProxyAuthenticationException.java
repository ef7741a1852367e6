package com.dortaria.diffusion.proxy;

import com.dortaria.diffusion.comms.connection.ConnectionException;

/**
 * Thrown if there is a problem with the authentication against the proxy.
 */
public class ProxyAuthenticationException extends ConnectionException {
    /**
     * Because it extends ConnectionException, callers that catch connection failures also receive
     * authentication failures.
     */
    public ProxyAuthenticationException(String string) {
        super(string);
    }
}
