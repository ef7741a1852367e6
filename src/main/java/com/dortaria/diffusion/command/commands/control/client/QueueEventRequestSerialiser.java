/*
 * Serialises a queue threshold event request as four fields in a fixed order: the event, the
 * session ID, the queue policy and the conversation ID. Each field is handled by its own injected
 * serialiser. The fields carry no tags, so read and write must keep the same order or every later
 * field is misread.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link Serialiser} for {@link QueueEventRequest}.
 *
 */
@CommandSerialiser(spec = "queue-event-request", valueType = QueueEventRequest.class)
@Immutable
public final class QueueEventRequestSerialiser
        extends AbstractSerialiser<QueueEventRequest> {

    /**
     * Field serialisers, each called once per read and once per write.
     */
    private final QueueEventSerialiser queueEventSerialiser;

    private final ConversationIdSerialiser conversationIdSerialiser;

    private final MessageQueuePolicySerialiser messageQueuePolicySerialiser;

    private final SessionIdSerialiser sessionIdSerialiser;

    /**
     * Constructor
     */
    public QueueEventRequestSerialiser(
        QueueEventSerialiser queueEventSerialiser,
        SessionIdSerialiser sessionIdSerialiser,
        MessageQueuePolicySerialiser messageQueuePolicySerialiser,
        ConversationIdSerialiser conversationIdSerialiser) {

        this.queueEventSerialiser = queueEventSerialiser;
        this.sessionIdSerialiser = sessionIdSerialiser;
        this.messageQueuePolicySerialiser = messageQueuePolicySerialiser;
        this.conversationIdSerialiser = conversationIdSerialiser;
    }

    @Override
    public QueueEventRequest readUnchecked(InputStream input)
            throws IOException {
        // Java evaluates arguments left to right, so the stream is consumed in the order the
        // arguments appear; reordering them would shift every field.
        return new QueueEventRequest(
            queueEventSerialiser.read(input),
            sessionIdSerialiser.read(input),
            messageQueuePolicySerialiser.read(input),
            conversationIdSerialiser.read(input));
    }

    @Override
    public void write(OutputStream out, QueueEventRequest value)
            throws IOException {
        // This write order must match the argument order in readUnchecked.
        queueEventSerialiser.write(out, value.getQueueEvent());
        sessionIdSerialiser.write(out, value.getSessionId());
        messageQueuePolicySerialiser.write(out, value.getMessageQueuePolicy());
        // The conversation ID is written last, matching the fourth constructor argument on read.
        conversationIdSerialiser.write(out, value.getContext());
    }
}
