package com.dortaria.diffusion.multiplexer.messageclient;

import com.dortaria.diffusion.messagechannel.MessageChannelMultiplexerClient;
import com.dortaria.diffusion.multiplexer.MultiplexerState;

import net.jcip.annotations.ThreadSafe;

/**
 * A type of {@linkplain MessageChannelMultiplexerClient multiplexer client} that queues outbound messages
 * and sends them via a message channel on the multiplexer thread.
 */
@ThreadSafe
public interface MessageQueueMultiplexerClient extends MessageChannelMultiplexerClient {

    /**
     * Returns the earliest message sequence number that can still be recovered.
     *
     * @return The sequence number
     */
    int getAvailableSequence();

    /**
     * Close the (outbound) MessageChannel, after messages have been flushed.
     * @param closeCallback the callback to invoke in the multiplexer after the message channel is closed.
     */
    void closeMessageChannel(CloseCallback closeCallback);

    /**
     * Close the (outbound) MessageChannel (after messages have been flushed), then unregister the multiplexer client.
     * @param postCloseAction an action to run after the channel is closed, but within the multiplexer thread
     */
    void closeMessageChannelAndUnregister(Runnable postCloseAction);

    /** A callback to be called after an attempt to close the outbound message channel. */
    interface CloseCallback {
        /**
         * Invoked after an attempt to close the outbound message channel. A message channel can only be closed
         * on a multiplexer thread, so this callback is to be executed by the multiplexer within an event
         * implementation.
         */
        void onClosed(MultiplexerState state);
    }
}
