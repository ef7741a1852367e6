package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.message.MessageChannel;
import com.dortaria.diffusion.messagequeue.OutboundMessageQueue;
import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.multiplexer.MultiplexerEvent;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.multiplexer.diagnostics.SessionFields;
import com.dortaria.diffusion.multiplexer.messageclient.AbstractMessageQueueMultiplexerClient;
import com.dortaria.diffusion.multiplexer.messageclient.MessageQueueMultiplexerClientCallbacks;
import com.dortaria.diffusion.reports.Record;
import com.dortaria.diffusion.threads.MultiplexerOnly;

import net.jcip.annotations.NotThreadSafe;

/**
 * A multiplexer client.
 *
 */
@NotThreadSafe
final class OutboundMultiplexerClient
    extends AbstractMessageQueueMultiplexerClient<Multiplexer, MessageQueueMultiplexerClientCallbacks> {

    /**
     * Constructor.
     * <p>
     * @param multiplexer            the multiplexer
     * @param multiplexerCallbacks callbacks
     * @param messageQueue         the message queue
     * @param recoveryBufferSize   the maximum number of outbound messages to buffer pending acknowledgement
     */
    OutboundMultiplexerClient(
        Multiplexer multiplexer,
        MessageQueueMultiplexerClientCallbacks multiplexerCallbacks,
        OutboundMessageQueue messageQueue,
        int recoveryBufferSize) {
        // State changes go through enqueueEvent, so the public methods below can be called from
        // other threads while the state is only touched on the multiplexer thread.
        super(multiplexer, messageQueue, recoveryBufferSize, multiplexerCallbacks);
    }

    /**
     * Complete connection establishment by associating a network message channel. This method is thread safe.
     *
     * @param messageChannel the network channel
     */
    public void completeConnection(final MessageChannel messageChannel) {
        // Register and set the channel in one event, so no other queued event can run between them
        // on the multiplexer thread.
        enqueueEvent(state -> {
            register(state);
            setMessageChannel(state, messageChannel);
        });
    }

    public void unregister() {
        enqueueEvent(new UnregisterEvent());
    }

    /**
     * The event definition.
     */
    private final class UnregisterEvent implements MultiplexerEvent<MultiplexerState> {

        @Override
        public void handleEvent(MultiplexerState state) {
            unregister(state);
        }
    }

    public void recoverMessages(int recipientLastSequence) {
        // The sequence is captured now and applied later, when the multiplexer runs the event.
        enqueueEvent(state -> recoverMessages(state, recipientLastSequence));
    }

    public void resetClientSequence() {
        // The state argument is unused. Only the ordering behind other queued events matters here.
        enqueueEvent(state -> resetOutboundSequenceAndRecoveryBuffer());
    }

    @Override
    @MultiplexerOnly
    public void diagnosticReport(Record<SessionFields> record) {
        // Runs after the superclass report, so this TYPE value replaces any it set.
        super.diagnosticReport(record);
        record.set(SessionFields.TYPE, "remote");
    }
}
