package com.dortaria.diffusion.conversation;

/**
 * Superclass for responses that will only get one type of response value.
 *
 * @param <P> the response type
 */
public abstract class AbstractResponseHandler<P> implements ResponseHandler {

    /**
     * Held as a super type of P so that a raw Class can be passed for generic response types.
     */
    private final Class<? super P> responseType;

    /**
     * Constructor.
     *
     * @param responseType for responses
     */
    protected AbstractResponseHandler(Class<? super P> responseType) {
        this.responseType = responseType;
    }

    @Override
    public final boolean onResponse(ConversationId id, Object response) {
        // Class.cast throws ClassCastException for a response of the wrong type and passes null
        // through, so the narrowing to P is checked only as far as the erased class.
        @SuppressWarnings("unchecked")
        final P typedResponse = (P) responseType.cast(response);

        return onTypedResponse(id, typedResponse);
    }

    /**
     * A response has been received.
     *
     * @param id conversation id.
     * @param response the response for the conversation.
     * @return true if the conversation was completed by this response.
     */
    protected abstract boolean onTypedResponse(ConversationId id, P response);
}
