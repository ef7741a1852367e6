/*
 * Exposes a session id's server instance and value as two longs.
 */
package com.dortaria.diffusion.session.impl;

import com.dortaria.diffusion.client.session.SessionId;

public interface InternalSessionId extends SessionId {

    long getServerInstance();

    long getValue();
}
