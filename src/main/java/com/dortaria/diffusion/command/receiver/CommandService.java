package com.dortaria.diffusion.command.receiver;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.message.Sender;

/**
 * Implements an event-driven "service" for responding to arbitrary commands.
 * <p>
 * Implementations of this interface provide typed request/response messaging.
 *
 * @param <C> request command type
 * @param <R> reply response type
 * @param <S> sender session type
 *
 * @see AbstractCommandService
 */
public interface CommandService<C, R, S> {

    /**
     * Called when a request is received.
     *
     * @param session the session that sent this
     * @param request the request
     * @param callback the callback to send the response or error back
     */
    void onRequest(S session, C request, ServiceCallback<R> callback);

    /**
     * When a request is received, must send either a response or an error
     * back.
     *
     * @param <R> the Response type
     */
    interface ServiceCallback<R> {

        /**
         * Respond to a sender.
         *
         * @param response the response to send
         */
        void respond(R response);

        /**
         * Respond to a sender.
         *
         * @param sender the sender
         * @param response the response to send
         */
        default void respond(Sender sender, R response) {
            // The sender is dropped, so an implementation only has to provide respond(R). Wrappers
            // that must keep the sender have to override this.
            respond(response);
        }

        /**
         * Fail of some sort.
         *
         * @param errorReason The error reason
         * @param message the failure message
         */
        void fail(ErrorReason errorReason, String message);

        /**
         * Fail of some sort.
         *
         * @param sender the sender
         * @param errorReason The error reason
         * @param message the failure message
         */
        default void fail(Sender sender, ErrorReason errorReason, String message) {
            // As with respond, the sender is dropped and the two-argument fail is called.
            // Implementations that need the sender must override this.
            fail(errorReason, message);
        }

    }

}
