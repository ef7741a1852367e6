package com.dortaria.diffusion.message;

import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.threads.InboundThreadOnly;
import com.dortaria.diffusion.threads.MultiplexerOnly;

import net.jcip.annotations.Immutable;

/**
 * Listener for message channel events.
 */
public interface MessageChannelListener extends MessageConsumer {

    /**
     * Updates the inbound statistics.
     *
     * @param messages the number of messages to add.
     * @param billedMessages the number of weighted messages to add.
     * @param bytes the number of bytes to add.
     */
    @InboundThreadOnly
    void updateInboundStatistics(int messages, int billedMessages, int bytes);

    /**
     * Indicates that the sending of messages has taken place.
     *
     * @param state the state of the multiplexer.
     * @param result code indicating whether all messages were sent and
     *               there are no further messages pending.
     * @param messages the number of messages sent.
     * @param billedMessages the number of messages sent weighted by their size.
     * @param messageBytes the number of bytes sent in messages.
     * @param startTime when the channel started writing to the network.
     */
    @MultiplexerOnly
    void messageSendComplete(MultiplexerState state, SendResult result, int messages, int billedMessages, int messageBytes, long startTime);

    /**
     * Indicates that the channel has been closed. The reason for the
     * close may indicate that the channel was closed as a result of the
     * remote end violating the protocol, it closing the channel or
     * the local end closing the channel.
     *
     * @param reason    Reason that the channel was closed.
     * @param throwable Additional information related to the reason.
     */
    void messageChannelClosed(MessageChannelClosedReason reason,
                              Throwable throwable);

    /**
     * Returns the thread affinity key to be used for all inbound operations
     * for this message channel listener.
     *
     * @return the affinity key, or <code>null</code> if there is no
     *         inbound thread affinity.
     */
    Object inboundThreadAffinityKey();

    /**
     * Possible states after <code>sendMessages</code> has completed.
     */
    enum SendResult {
        /**
         * Indicates that all the messages have been successfully drained.
         */
        QUEUE_DRAINED,
        /**
         * Indicates that messages are waiting but sending more messages
         * is not possible at this time.
         */
        MESSAGES_PENDING,
        /**
         * Indicates that an unrecoverable error has occurred and the channel
         * should close.
         */
        ABORT
    }

    /**
     * A listener that does nothing in response to notifications.
     */
    @Immutable
    class NullMessageChannelListener implements MessageChannelListener {

        @Override
        public void messageReceived(Message message) {
        }

        @Override
        public void updateInboundStatistics(int messages, int billedMessages, int bytes) {
        }

        @Override
        public void messageSendComplete(MultiplexerState state, SendResult result, int messages, int billedMessages, int messageBytes, long startTime) {
        }

        @Override
        public void messageChannelClosed(MessageChannelClosedReason reason, Throwable throwable) {
        }

        @Override
        public Object inboundThreadAffinityKey() {
            // Null means this listener has no inbound thread affinity.
            return null;
        }
    }
}
