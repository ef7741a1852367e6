// Part of the stand-in for the messaging server (not the real server), used by the library's tests.
// Covers: authentication handlers registered by control sessions, and asking them in turn about
// each new connection and change of principal.
package com.dortaria.diffusion.standin;

import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorRequest;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorResponse;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.control.registration.AuthenticatorRegistrationParameters;
import com.dortaria.diffusion.conversation.ConversationId;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Authentication handlers. AUTHENTICATOR_REGISTRATION adds a session's handler (any name is
 * accepted) and AUTHENTICATOR_DEREGISTRATION removes it; a closed session's handlers go too.
 * <p>
 * The group is the server's first {@link StandInServer.Authenticator}: it asks the handlers in the
 * order they were registered, with an AUTHENTICATOR request on the registration's conversation. The
 * first to allow decides (its properties are given to the session) and so does the first to deny;
 * a handler that abstains, fails or does not answer within {@value #TIMEOUT_SECONDS} seconds
 * passes the question to the next, and after the last the group abstains.
 */
public final class AuthenticationService implements FeatureGroup {

    private static final Logger LOG = LoggerFactory.getLogger(AuthenticationService.class);

    private static final long TIMEOUT_SECONDS = 10;

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    /** A registered handler. */
    private static final class Handler {
        private final StandInSession session;
        private final AuthenticatorRegistrationParameters parameters;
        private final ConversationId conversation;

        Handler(StandInSession session, AuthenticatorRegistrationParameters parameters, ConversationId conversation) {
            this.session = session;
            this.parameters = parameters;
            this.conversation = conversation;
        }
    }

    @Override
    public void register(StandInServer server, Dispatcher dispatcher) {
        dispatcher.register(StandardServices.AUTHENTICATOR_REGISTRATION, (session, request, callback) -> {
            handlers.add(new Handler(session, request.getParameters(), request.getConversationID()));
            callback.respond(null);
        });
        dispatcher.register(StandardServices.AUTHENTICATOR_DEREGISTRATION, (session, parameters, callback) -> {
            handlers.removeIf(h -> h.session == session && h.parameters.equals(parameters));
            callback.respond(null);
        });
        server.authenticator(this::authenticate);
    }

    @Override
    public void sessionClosed(StandInSession session) {
        handlers.removeIf(h -> h.session == session);
    }

    private Boolean authenticate(
        String principal,
        Credentials credentials,
        Map<String, String> proposed,
        Map<String, String> sessionProperties) {

        for (Handler handler : handlers) {
            final AuthenticatorResponse response;
            try {
                response = handler.session.sendRequest(
                    StandardServices.AUTHENTICATOR,
                    new AuthenticatorRequest(
                        principal,
                        credentials,
                        new HashMap<>(sessionProperties),
                        new HashMap<>(proposed),
                        handler.conversation))
                    .get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            }
            catch (ExecutionException | TimeoutException e) {
                LOG.debug("{} did not answer for '{}': {}", handler.session, principal, e.toString());
                continue;
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            switch (response.getType()) {
            case ALLOW:
                sessionProperties.putAll(response.getProperties());
                return true;
            case DENY:
                return false;
            default:
                break;
            }
        }
        return null;
    }
}
