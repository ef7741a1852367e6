package com.dortaria.diffusion.v4.adapters;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.io.bytes.IBytesInputStream;
import com.dortaria.diffusion.io.serialisation.ReadSerialiser;

import java.io.IOException;

/**
 * Provide context to {@link ServiceAdapter} about the sessions.
 *
 * @param <E> the session type
 */
public interface InboundServiceContext<E> {

    /**
     * Returns the protocol version used by the specified session.
     *
     * @param session the session
     * @return the protocol version
     */
    ProtocolVersion getProtocolVersion(E session);

    /**
     * Returns the conversation set for the specified session.
     *
     * @param session the session
     * @return the conversation set
     */
    ConversationSet getConversations(E session);

    /**
     * Return the client type of the specified session.
     *
     * @return the client type
     */
    ClientType getClientType(E session);

    /**
     * Called to handle a request received for a service.
     *
     * @throws IOException if the request cannot be deserialised
     */
    <C, R> void onRequest(
        int serviceId,
        ReadSerialiser<C> requestSerialiser,
        ReadSerialiser<R> responseSerialiser,
        CommandService<C, R, ? super E> service,
        E session,
        IBytesInputStream input,
        CommandService.ServiceCallback<R> callback) throws IOException;

    /**
     * Called when a response is sent for a request.
     *
     * @param serviceId the service id
     */
    default void onResponse(int serviceId) {}

    /**
     * Called when an error is sent for a request.
     *
     * @param serviceId the service id
     */
    default void onError(int serviceId) {}
}
