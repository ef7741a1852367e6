package com.dortaria.diffusion.command.receiver;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.Sender;

import java.util.Objects;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Wraps a service in a logging function.
 *
 * @param <C> the Command type
 * @param <R> the Response type
 * @param <S> the Session type
 */
@ThreadSafe
public class LoggingCommandService<C, R, S> implements CommandService<C, R, S> {

    /**
     * I18N logger.
     */
    private static final Logger LOG = I18nLogger.getLogger(LoggingCommandService.class);

    /**
     * Create a new service.
     *
     * @param service the delegate service
     * @param <C> the Command type
     * @param <R> the Response type
     * @param <S> the Session type
     *
     * @return A new service
     */
    public static <C, R, S> LoggingCommandService<C, R, S> create(CommandService<C, R, S> service) {
        return new LoggingCommandService<>(service);
    }

    /**
     * Constructor.
     *
     * @param service the delegate service
     */
    protected LoggingCommandService(CommandService<C, R, S> service) {
        // A null delegate fails here at construction with a NullPointerException rather than on
        // the first request.
        this.service = Objects.requireNonNull(service, "Delegate service cannot be null");
    }

    @Override
    public void onRequest(S session, C request, ServiceCallback<R> callback) {
        LOG.debug("{}: Has received a request {} from {}", service, request, session);
        // The caller's callback is wrapped with the same session, so the reply or failure is
        // logged against the session that sent the request.
        service.onRequest(session, request, new LoggingCallback(callback, session));
    }

    @Override
    public String toString() {
        // The wrapper is logged under the delegate's name, so log lines name the real service.
        return service.toString();
    }

    /**
     * Callback wrapper.
     */
    @ThreadSafe
    private final class LoggingCallback implements ServiceCallback<R> {

        /**
         * The session.
         */
        private final S session;

        /**
         * The callback.
         */
        private final ServiceCallback<R> callback;

        /**
         * Constructor.
         */
        LoggingCallback(ServiceCallback<R> callback, S session) {
            // The callback is not null-checked, unlike the delegate service.
            this.callback = callback;
            this.session = session;
        }

        @Override
        public void respond(R response) {
            LOG.debug("{}: Responding to {} with {}", service, session, response);
            callback.respond(response);
        }

        @Override
        public void respond(Sender sender, R response) {
            // This is overridden so the sender reaches the wrapped callback. The inherited default
            // would call respond(R) and lose it.
            LOG.debug("{}: Responding to {} with {}", service, session, response);
            callback.respond(sender, response);
        }

        @Override
        public void fail(ErrorReason errorReason, String message) {
            // The first argument is a message key for the i18n logger, with service, session,
            // reason and message as its arguments.
            LOG.debug("CMD_SERVICE_LOGGER_COMMAND_ERROR", service, session, errorReason, message);
            callback.fail(errorReason, message);
        }

        @Override
        public void fail(Sender sender, ErrorReason errorReason, String message) {
            // As with respond, this override keeps the sender for the wrapped callback.
            LOG.debug("CMD_SERVICE_LOGGER_COMMAND_ERROR", service, session, errorReason, message);
            callback.fail(sender, errorReason, message);
        }

        @Override
        public String toString() {
            return callback.toString();
        }
    }

    /**
     * The delegate service.
     */
    private final CommandService<C, R, S> service;
}
