package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.features.control.clients.MessageQueuePolicy;
import com.dortaria.diffusion.command.commands.control.AbstractContextInjectable;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import net.jcip.annotations.Immutable;

/**
 * Message queue policy threshold event request.
 *
 */
@Immutable
public final class QueueEventRequest
        extends AbstractContextInjectable {

    /**
     * Threshold event type.
     */
    private final QueueEvent queueEvent;

    /**
     * Request send from client associated with the session.
     */
    private final InternalSessionId sessionId;

    /**
     * Corresponding message queue policy.
     */
    private final MessageQueuePolicy messageQueuePolicy;

    /**
     * Constructor.
     *
     * @param queueEvent message queue threshold event.
     * @param client session identifier.
     * @param policy queue policy associated with the session.
     */
    public QueueEventRequest(
            QueueEvent queueEvent,
            InternalSessionId client,
            MessageQueuePolicy policy) {
        // Passes a null conversation ID to the parent.
        this(queueEvent, client, policy, null);
    }

    /**
     * Constructor.
     *
     * @param queueEvent message queue threshold event.
     * @param client session identifier.
     * @param policy queue policy associated with the session.
     * @param conversationId context conversation id.
     */
    public QueueEventRequest(
            QueueEvent queueEvent,
            InternalSessionId client,
            MessageQueuePolicy policy,
            ConversationId conversationId) {
        super(conversationId);

        this.queueEvent = queueEvent;
        this.sessionId = client;
        this.messageQueuePolicy = policy;
    }

    /**
     * Message queue threshold event getter.
     *
     * @return received message queue threshold event.
     */
    public QueueEvent getQueueEvent() {
        return queueEvent;
    }

    /**
     * Client session identifier getter.
     *
     * @return client session identifier
     */
    public InternalSessionId getSessionId() {
        return sessionId;
    }

    /**
     * Corresponding queue policy getter.
     *
     * @return queue policy associated with the client session.
     */
    public MessageQueuePolicy getMessageQueuePolicy() {
        return messageQueuePolicy;
    }

    /**
     * All three fields must be non-null, since hashCode and equals dereference them. Starts from
     * the parent's hash to stay consistent with equals, which also checks the parent first.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + queueEvent.hashCode();
        result = 31 * result + sessionId.hashCode();
        result = 31 * result + messageQueuePolicy.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // The cast below relies on the parent's equals returning false for null and for objects of
        // other classes.
        if (!super.equals(o)) {
            return false;
        }

        QueueEventRequest other = (QueueEventRequest) o;
        return queueEvent.equals(other.queueEvent)
                && sessionId.equals(other.sessionId)
                && messageQueuePolicy.equals(other.messageQueuePolicy);
    }

    @Override
    public String toString() {
        // Fields appear in declaration order, separated by " : ", followed by the context.
        return String.format(
                "%s : %s : %s : %s : %s",
                getClass().getSimpleName(),
                queueEvent,
                sessionId,
                messageQueuePolicy,
                getContextUnchecked());
    }
}
