package com.dortaria.diffusion.multiplexer.messageclient;

/**
 * Interface for performing callbacks for a
 * {@link com.dortaria.diffusion.multiplexer.messageclient.AbstractMessageQueueMultiplexerClient} to other
 * parts of the system.
 */
public interface MessageQueueMultiplexerClientCallbacks {

    /**
     * Returns the period (in milliseconds) over which outbound messages should be stored
     * for the purposes of recovering a stopped client.
     *
     * @return A period in milliseconds
     */
    long getReconnectPeriod();

    /**
     * String representation of the object being called back to, for logging and debugging purposes.
     *
     * @return String describing the object.
     */
    @Override
    String toString();
}
