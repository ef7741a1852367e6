// Part of the stand-in for the messaging server (not the real server), used by the library's tests.
// Covers: mapping service ids to handlers and running service requests, responses and errors
// through the library's own ServiceAdapter and service definitions.
package com.dortaria.diffusion.standin;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.command.services.ServiceRegistry;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.io.bytes.IBytesInputStream;
import com.dortaria.diffusion.io.serialisation.ReadSerialiser;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.message.ParseMessageException;
import com.dortaria.diffusion.message.ServiceMessage;
import com.dortaria.diffusion.v4.adapters.InboundServiceContext;
import com.dortaria.diffusion.v4.adapters.ServiceAdapter;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps service ids to the handlers of the feature groups.
 * <p>
 * A handler is a {@link CommandService} for one {@link ServiceDefinition} (use the constants of
 * {@code StandardServices}). The request arrives already read with the serialiser that
 * {@code serialisersFor(context, ClientType.JAVA, version)} gives for the session's protocol
 * version; the handler answers exactly once through the callback ({@code respond(value)} or
 * {@code fail(reason, message)}), now or later from any thread. A handler may also throw
 * {@link Failure} to answer with an error. Requests with no handler are answered with the
 * "service unsupported" error by the library's {@link ServiceAdapter}.
 */
public final class Dispatcher
    implements ServiceRegistry<StandInSession>, InboundServiceContext<StandInSession> {

    private static final Logger LOG = LoggerFactory.getLogger(Dispatcher.class);

    private final Map<Integer, CommandService<?, ?, ? super StandInSession>> handlers =
        new ConcurrentHashMap<>();

    private final ServiceAdapter<StandInSession> adapter;

    Dispatcher(ServiceDefinitionRegistry definitions, SerialisationContext serialisationContext) {
        adapter = new ServiceAdapter<>(this, definitions, serialisationContext, this);
    }

    /**
     * Registers the handler for a service.
     *
     * @param service the service definition
     * @param handler the handler
     * @throws IllegalStateException if the service already has a handler
     */
    public <C, R> void register(
        ServiceDefinition<C, R> service,
        CommandService<C, R, ? super StandInSession> handler) {

        if (handlers.putIfAbsent(service.getID(), handler) != null) {
            throw new IllegalStateException("Service " + service.getName() + " already has a handler");
        }
    }

    @Override
    public CommandService<?, ?, ? super StandInSession> get(int serviceId) {
        return handlers.get(serviceId);
    }

    /**
     * Handles a service message (request, response or error) received from a session.
     */
    void handle(StandInSession session, ServiceMessage message) throws ParseMessageException {
        adapter.handleServiceMessage(session, session, message);
    }

    @Override
    public ProtocolVersion getProtocolVersion(StandInSession session) {
        return session.getProtocolVersion();
    }

    @Override
    public ConversationSet getConversations(StandInSession session) {
        return session.getConversations();
    }

    @Override
    public ClientType getClientType(StandInSession session) {
        return session.getClientType();
    }

    @Override
    public <C, R> void onRequest(
        int serviceId,
        ReadSerialiser<C> requestSerialiser,
        ReadSerialiser<R> responseSerialiser,
        CommandService<C, R, ? super StandInSession> service,
        StandInSession session,
        IBytesInputStream input,
        CommandService.ServiceCallback<R> callback) throws IOException {

        final C request = requestSerialiser.read(input);
        LOG.debug("{} request to service {}: {}", session, serviceId, request);
        try {
            service.onRequest(session, request, callback);
        }
        catch (Failure e) {
            fail(callback, e.getReason(), e.getMessage());
        }
        catch (RuntimeException e) {
            LOG.warn("Handler for service {} failed", serviceId, e);
            fail(callback, ErrorReason.COMMUNICATION_FAILURE, e.toString());
        }
    }

    private static void fail(CommandService.ServiceCallback<?> callback, ErrorReason reason, String message) {
        try {
            callback.fail(reason, message);
        }
        catch (IllegalStateException alreadyAnswered) {
            LOG.warn("Handler failed after answering: {}", message);
        }
    }

    /**
     * Thrown by a handler (or the helpers it calls) to answer the request with an error.
     */
    public static final class Failure extends RuntimeException {

        private static final long serialVersionUID = 1L;

        private final transient ErrorReason reason;

        /**
         * Constructor.
         *
         * @param reason the error reason sent to the client
         * @param message the error text sent to the client
         */
        public Failure(ErrorReason reason, String message) {
            super(message, null, false, false);
            this.reason = reason;
        }

        /**
         * @return the error reason
         */
        public ErrorReason getReason() {
            return reason;
        }
    }
}
