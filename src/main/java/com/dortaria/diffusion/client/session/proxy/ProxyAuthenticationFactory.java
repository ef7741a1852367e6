package com.dortaria.diffusion.client.session.proxy;

/**
 * Used to obtain proxy authentication challenge handlers.
 *
 */
public interface ProxyAuthenticationFactory {

    /**
     * Obtains a source of basic authentication challenges, which will be
     * answered using the given credentials.
     *
     * @param username
     *            the user
     * @param password
     *            the password
     * @return the "provider"
     */
    public HTTPProxyAuthentication basic(String username, String password);

}
