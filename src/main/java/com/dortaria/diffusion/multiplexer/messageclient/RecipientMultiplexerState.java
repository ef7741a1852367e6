package com.dortaria.diffusion.multiplexer.messageclient;

import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.multiplexer.MultiplexerClientState;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.threads.MultiplexerOnly;

import net.jcip.annotations.NotThreadSafe;

/**
 * Defines a receiver of {@link Message} which can be registered with a multiplexer.
 * <p>
 * This interface does not specify how the messages enter the client,
 * or how they are passed on.
 */
@NotThreadSafe
@MultiplexerOnly
public interface RecipientMultiplexerState extends MultiplexerClientState {

    /**
     * Adds the specified {@link Message} to the client's queue.
     * @param state The current multiplexer state
     * @param message The {@link Message} to be processed
     * @return {@code false} if the message could not be queued, {@code true} otherwise
     */
    boolean sendMessage(MultiplexerState state, final Message message);

}
