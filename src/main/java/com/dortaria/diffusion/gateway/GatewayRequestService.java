/*
 * Passes status and configuration requests that arrive for a gateway session on to that session's
 * registered request stream. A static table picks the handler for each request type. The provider
 * supplies whichever stream is registered at the moment a request arrives. Each handler hands the
 * stream a responder that wraps the service callback, so the application completes or rejects the
 * request through that responder.
 */
package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link CommandService} that provides status/configuration.
 *
 */
@Immutable
public final class GatewayRequestService implements CommandService<GatewayRequest, GatewayResponse, InternalSession> {

    /**
     * LOG.
     */
    private static final I18nLogger LOG = I18nLogger.getLogger(GatewayRequestService.class);

    /**
     * Mapping from request type to handler.
     */
    private static final Map<GatewayRequestType, GatewayRequestHandler> REQUEST_HANDLERS;
    static {
        // Built once in the static initialiser and only read afterwards. Every instance shares it,
        // which is compatible with the class being immutable.
        REQUEST_HANDLERS = new HashMap<>();
        REQUEST_HANDLERS.put(GatewayRequestType.GET_CONFIGURATION, new GetConfigurationRequestHandler());
        REQUEST_HANDLERS.put(GatewayRequestType.GET_STATUS, new GetStatusRequestHandler());
    }

    /**
     * Provides {@link Gateway.RequestStream}.
     */
    private final GatewayRequestStreamProvider theRequestStreamProvider;


    /**
     * Constructor.
     *
     * @param requestStreamProvider Provides {@link Gateway.RequestStream}
     */
    public GatewayRequestService(GatewayRequestStreamProvider requestStreamProvider) {
        theRequestStreamProvider = requestStreamProvider;
    }


    @Override
    public void onRequest(InternalSession session, GatewayRequest request,
            ServiceCallback<GatewayResponse> callback) {
        // The stream is read once and used for the whole request. A later setRequestStream,
        // including the null set on session close, does not affect a request already being
        // handled.
        final Gateway.RequestStream requestStream = theRequestStreamProvider.getRequestStream();
        // Without a registered stream nothing could ever answer the request, so it fails straight
        // away rather than being left pending.
        if (requestStream == null) {
            LOG.debug("There is no request stream");
            callback.fail(ErrorReason.NO_SUCH_SESSION, "Session " + session.getSessionId() + " has no gateway request stream");
            return;
        }
        try {
            // The raw handler type lets any GatewayRequest through. This relies on each request
            // type in the table being paired with its own request class.
            REQUEST_HANDLERS.get(request.getType()).handleRequest(request, requestStream, callback);
        }
        catch (RuntimeException ex) {
            // Any runtime exception thrown while handing off, including one from the application's
            // requestConfiguration or requestStatus running synchronously, is logged and reported
            // to the caller as a rejected request.
            LOG.error("Exception from " + requestStream, ex);
            callback.fail(ErrorReasonException.REJECTED_REQUEST, ex.toString());
        }
    }
}
