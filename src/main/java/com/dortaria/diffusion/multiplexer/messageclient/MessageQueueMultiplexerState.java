package com.dortaria.diffusion.multiplexer.messageclient;

import com.dortaria.diffusion.message.MessageChannel;
import com.dortaria.diffusion.messagequeue.OutboundMessageQueue;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.threads.MultiplexerOnly;

import net.jcip.annotations.NotThreadSafe;

/**
 * The state of a multiplexer client when executing
 * application code on the multiplexer's thread.
 * <p>
 * Used by multiplexer clients that wrap {@linkplain OutboundMessageQueue
 * message queues} and manage {@linkplain MessageChannel message channels}.
 */
@NotThreadSafe
@MultiplexerOnly
public interface MessageQueueMultiplexerState extends RecipientMultiplexerState {

    /**
     * Sets the {@link MessageChannel} for serialising this client's output on the multiplexer thread.
     * @param state The {@link MultiplexerState} from the IO thread
     * @param newChannel The {@link MessageChannel}
     */
    void setMessageChannel(MultiplexerState state, MessageChannel newChannel);

    /**
     * @return the client's {@link OutboundMessageQueue}
     */
    OutboundMessageQueue getMessageQueue();
}
