/*
 * Registers a client-side authenticator with the server and routes the server's authentication
 * requests to it through a conversation. The constructor installs a command service that forwards
 * each incoming AuthenticatorRequest, paired with its reply callback, to the conversation named in
 * the request's context. register opens a conversation whose handler wraps an AuthenticatorAdapter
 * and then sends the registration request. The inherited RegistrationReferenceCallback then moves
 * the conversation to ACTIVE, which completes the returned future. Each later request reaches
 * respondToHandler, which calls the authenticator and turns its verdict into an
 * AuthenticatorResponse sent back through the request's callback.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.features.control.clients.AuthenticationControl;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.security.authentication.Authenticator;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorRequest;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorResponse;
import com.dortaria.diffusion.command.receiver.AbstractCommandService;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.control.ControlGroup;
import com.dortaria.diffusion.control.registration.AuthenticatorRegistrationParameters;
import com.dortaria.diffusion.control.registration.AuthenticatorRegistrationRequest;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.NoSuchConversationException;
import com.dortaria.diffusion.java7.Functions;
import com.dortaria.diffusion.java7.Streams;
import com.dortaria.diffusion.util.concurrent.threads.WaitProtectedCompletableFuture;
import com.dortaria.diffusion.utils.PropertyUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

/**
 * Registration class for authentication.
 *
 */
@Immutable
public final class AuthenticatorRegistrationImpl extends AbstractRegistration implements AuthenticatorRegistration {
    /**
     * Constructor.
     * @param internalSession the session
     * @param serviceRegistry the callback registry to listen for service orders from the server
     */
    public AuthenticatorRegistrationImpl(final InternalSession internalSession,
            final MutableServiceRegistry serviceRegistry) {
        super(internalSession);
        // The service is added during construction, so it is in place before any registration is
        // sent. One service instance serves every authenticator registered through this object,
        // because requests are told apart by their conversation context.
        serviceRegistry.add(StandardServices.AUTHENTICATOR, new AuthenticatorService());
    }

    /**
     * Authenticator callback receiver.
     */
    private static final class AuthenticatorService
            extends AbstractCommandService<AuthenticatorRequest, AuthenticatorResponse, InternalSession> {
        @Override
        public void safeOnRequest(
                final InternalSession internalSession,
                final AuthenticatorRequest request,
                final CommandService.ServiceCallback<AuthenticatorResponse> callback) throws NoSuchConversationException {
            // If the context names no open conversation, for example after the registration was
            // closed, respond throws NoSuchConversationException and it propagates out of
            // safeOnRequest.
            internalSession.getConversations().respond(
                    request.getContext(),
                    new Response(request, callback));
        }
    }

    @Override
    public CompletableFuture<Registration> register(final String name,
            final AuthenticationControl.ControlAuthenticator authenticator) {
        final InternalSession internalSession = getInternalSession();

        final ServiceReference<AuthenticatorRegistrationRequest, Void> registrationService =
                internalSession.getServiceLocator().obtainService(StandardServices.AUTHENTICATOR_REGISTRATION);
        final ServiceReference<AuthenticatorRegistrationParameters, Void> deregistration =
                internalSession.getServiceLocator().obtainService(StandardServices.AUTHENTICATOR_DEREGISTRATION);

        // The same parameters object is sent again by the deregistration function, so registration
        // and deregistration describe the same service, control group and name.
        final AuthenticatorRegistrationParameters parameters =
            new AuthenticatorRegistrationParameters(StandardServices.AUTHENTICATOR, ControlGroup.DEFAULT, name);

        // The adapter completes this future with the registration on activation, or fails it if an
        // error arrives before activation.
        final WaitProtectedCompletableFuture<Registration> result = new WaitProtectedCompletableFuture<>();
        final HandlerAdapter<Response> adapter = new AuthenticatorAdapter(authenticator, result);

        // The conversation is created before the request is sent because its id travels inside the
        // request. The deregister function ignores the id it is given and resends the fixed
        // parameters.
        final ConversationId cid = createConversation(adapter, ignored -> deregistration.sendCommand(parameters));
        registrationService.sendCommand(
                new AuthenticatorRegistrationRequest(
                        parameters,
                        cid),
                new RegistrationReferenceCallback(cid));

        // The caller gets a dependent future rather than the internal one, so completing the
        // returned future from outside does not complete result.
        return result.thenApply(Functions.identity());
    }

    /**
     * The adapter between the API response object and the network request.
     */
    private final class AuthenticatorAdapter extends AbstractHandlerAdapter<Response> {
        private final AuthenticationControl.ControlAuthenticator authenticator;

        private AuthenticatorAdapter(
                final AuthenticationControl.ControlAuthenticator authenticator,
                final WaitProtectedCompletableFuture<Registration> registrationFuture) {

            super(registrationFuture);
            this.authenticator = authenticator;
        }

        @Override
        public void respondToHandler(final Response response) {
            final AuthenticatorRequest request = response.getRequest();
            final CommandService.ServiceCallback<AuthenticatorResponse> serviceCallback = response.getCallback();

            // The authenticator gets a copy of these properties, so any change it makes cannot
            // alter the map used below to compare fixed properties.
            final Map<String, String> sessionProperties = request.getSessionProperties();
            authenticator.authenticate(
                    request.getPrincipal(),
                    request.getCredentials(),
                    new HashMap<>(sessionProperties),
                    request.getProposedProperties(),
                    new Authenticator.Callback() {
                        @Override
                        public void deny() {
                            serviceCallback.respond(AuthenticatorResponse.DENY);
                        }

                        @Override
                        public void allow(final Map<String, String> properties) {
                            // Every non-fixed property the authenticator returns is kept. A fixed
                            // session property is kept only if its value differs from the
                            // session's current value. For example, if a fixed property is "a" in
                            // the session and the returned map also says "a", it is dropped; if it
                            // says "b", it is sent.
                            serviceCallback.respond(
                                    AuthenticatorResponse.allow(
                                        Streams.stream(properties.entrySet())
                                            .filter(e -> !PropertyUtils.isFixedSessionProperty(e.getKey())
                                                || !e.getValue().equals(sessionProperties.get(e.getKey())))
                                            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))));
                        }

                        @Override
                        public void allow() {
                            // An empty map allows the session without changing any properties.
                            serviceCallback.respond(AuthenticatorResponse.allow(Collections.emptyMap()));
                        }

                        @Override
                        public void abstain() {
                            serviceCallback.respond(AuthenticatorResponse.ABSTAIN);
                        }
                    });
        }

        @Override
        public void closeHandler() {
            // This is reached when the conversation receives CLOSED after a successful
            // deregistration.
            authenticator.onClose();
        }

        @Override
        protected void reportPostRegistrationError(final Throwable reason) {
            // This is reached when the session closes after activation, or when an error arrives
            // after the registration future has already completed. The throwable is converted to
            // an ErrorReason for the authenticator.
            authenticator.onError(ErrorReasonException.localExceptionToErrorReason(reason));
        }

        @Override
        public String toString() {
            // Log entries that name the adapter, such as REGISTERED_HANDLER_EXCEPTION, show the
            // authenticator itself.
            return authenticator.toString();
        }
    }

    /**
     * The {@code AuthenticatorRequest} response class.
     */
    private static final class Response extends ServiceCallbackResponse<AuthenticatorResponse> {
        /**
         * The request is kept with its reply callback, so the adapter can answer it and the
         * inherited fail can reject it if the adapter throws.
         */
        private final AuthenticatorRequest request;

        Response(final AuthenticatorRequest request,
                final CommandService.ServiceCallback<AuthenticatorResponse> callback) {
            super(callback);
            this.request = request;
        }

        AuthenticatorRequest getRequest() {
            return request;
        }
    }
}
