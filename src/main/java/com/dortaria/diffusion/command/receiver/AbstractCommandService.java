package com.dortaria.diffusion.command.receiver;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.conversation.NoSuchConversationException;

/**
 * Abstract class implementation of {@link CommandService}.
 *
 * @param <C> the Command type
 * @param <R> the Response type
 * @param <S> the Session type
 */
public abstract class AbstractCommandService<C, R, S> implements CommandService<C, R, S> {

    /**
     * onRequest is final so every subclass gets the same handling: a NoSuchConversationException
     * becomes a COMMUNICATION_FAILURE on the callback and is not thrown to the caller. Other
     * exceptions are not caught.
     */
    @Override
    public final void onRequest(S session, C request, ServiceCallback<R> callback) {
        try {
            safeOnRequest(session, request, callback);
        } catch (NoSuchConversationException ex) {
            callback.fail(ErrorReason.COMMUNICATION_FAILURE, ex.getLocalizedMessage());
        }
    }

    /**
     * With exception handling.
     *
     * @param session the session
     * @param request the request
     * @param callback the callback
     * @throws NoSuchConversationException Thrown if the conversation does not exist
     */
    protected abstract void safeOnRequest(
        S session,
        C request,
        ServiceCallback<R> callback) throws NoSuchConversationException;

    /**
     * The simple class name is what appears when this service is logged, for example by
     * LoggingCommandService.
     */
    @Override
    public final String toString() {
        return getClass().getSimpleName();
    }

}
