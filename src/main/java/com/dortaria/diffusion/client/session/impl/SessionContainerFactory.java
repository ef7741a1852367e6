package com.dortaria.diffusion.client.session.impl;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.SessionAttributes;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import org.picocontainer.MutablePicoContainer;

import java.util.Map;
import java.util.function.BiFunction;

/**
 * A factory to create sessions.
 *
 */
public interface SessionContainerFactory {

    /**
     * Create a session using a container constructed from this feature
     * container.
     *
     * @param <T> The result type.
     *
     * @param attributes the session attributes
     * @param principal the principal name to use.
     * @param credentials the credentials to use.
     * @param sessionProperties the session properties to send at connection.
     * @param requestProtocolVersion the protocol version to request.
     * @param connectionType the session connection type
     * @param serverUUID the expected server id.
     * @param hook called with session object and container before invoking
     * {@link MutablePicoContainer#start()}.
     *
     * @return the result of the hook
     */
    <T> T startSession(
        SessionAttributes attributes,
        String principal,
        Credentials credentials,
        Map<String, String> sessionProperties,
        ProtocolVersion requestProtocolVersion,
        InternalConnectionType connectionType,
        String serverUUID,
        BiFunction<InternalSession, MutablePicoContainer, T> hook);
}
