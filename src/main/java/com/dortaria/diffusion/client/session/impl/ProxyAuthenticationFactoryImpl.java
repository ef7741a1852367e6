/*
 * Creates proxy authentication objects: basic wraps the username and password in a new
 * BasicProxyAuthentication without checking them here.
 */
package com.dortaria.diffusion.client.session.impl;

import com.dortaria.diffusion.client.session.proxy.HTTPProxyAuthentication;
import com.dortaria.diffusion.client.session.proxy.ProxyAuthenticationFactory;
import com.dortaria.diffusion.proxy.BasicProxyAuthentication;

public class ProxyAuthenticationFactoryImpl implements ProxyAuthenticationFactory {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public HTTPProxyAuthentication basic(String username, String password) {
		return new BasicProxyAuthentication(username, password);
	}

}
