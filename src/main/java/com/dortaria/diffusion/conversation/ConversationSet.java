package com.dortaria.diffusion.conversation;

import java.util.function.Consumer;

/**
 * The implementing object maps {@link ConversationId} values to {@link ResponseHandler} instances.
 * This is used to call the remote response handler when the response is received.
 * Synchronisation, storage and thread safety of the set is the concern of the implementing
 * class.
 */
public interface ConversationSet {

    /**
     * Called to get a new ConversationId for a conversation.
     *
     * @param messageHandler the message handler that will be called with the response to the request
     * @return a new ConversationId value that can be added to the headers of a message
     */
    public ConversationId newConversation(ResponseHandler messageHandler);

    /**
     * Called to get a new ConversationId for a conversation with a pre-initialisation callback.
     * The callback has the opportunity to throw an exception if any
     * problem arises. If this happens the conversation is removed and the exception
     * is rethrown.
     * <p/>
     * Note that the initalisation callback is invoked, but it <strong>does not</strong>
     * block against the notification of the discard. In other words, a set
     * may be discarded while the processHandler is still adding entries. Implementers
     * should note that they are responsible for ensuring safe, atomic map access
     * to ensure that the discard state is preserved.
     *
     * @param processHandler the callback to invoke with the id before the messageHandler is activated.
     * @param messageHandler the message handler that will be called with the response to the request
     * @return a new ConversationId value that can be added to the headers of a message
     */
    public ConversationId newConversation(Consumer<ConversationId> processHandler, ResponseHandler messageHandler);

    /**
     * Called when a response is received so can pass on to the {@link ResponseHandler} that processes it.
     *
     * @param cid the ConversationId for the currently pending response.
     * @param response the response to handle.
     * @throws NoSuchConversationException In the case that no such
     *         conversation existed.
     */
    public void respond(ConversationId cid, Object response) throws NoSuchConversationException;

    /**
     * Similar behaviour to {@code respond}, however if the conversation id
     * is unknown does not throw an exception.
     *
     * @param cid the ConversationId for the currently pending response.
     * @param response the response to handle.
     */
    public void respondIfPresent(ConversationId cid, Object response);

    /**
     * Called if the {@link ConversationId} should be discarded, i.e. Connection close with pending cids.
     *
     * @param cid the ConversationId value that should be discarded
     * @param reason the reason that the cid is being discarded
     */
    public void discard(ConversationId cid, Throwable reason);

    /**
     * Initiate the discard of all contained conversations.
     * @param reason the reason for the discard
     */
    public void discardAll(Throwable reason);

    /**
     * Produce an estimated size. Any such measurement may be non-atomic.
     *
     * @return the estimated size.
     */
    public int estimatedSize();
}
