package com.dortaria.diffusion.conversation;

/**
 * Internal response handler interface.
 * Exposes the ability to be notified of a discarded conversation.
 */
public interface ResponseHandler {

    /**
     * A response has been received.
     *
     * @param id conversation id, returned from a previous call to
     *        {@link ConversationSet#newConversation(ResponseHandler)}.
     * @param response the response for the conversation.
     * @return true if the conversation was completed by this response.
     */
    boolean onResponse(ConversationId id, Object response);

    /**
     * The conversation has been discarded.
     *
     * @param id conversation id, returned from a previous call to
     *        {@link ConversationSet#newConversation(ResponseHandler)}.
     * @param reason why the discard has occurred.
     */
    void onDiscard(ConversationId id, Throwable reason);
}
