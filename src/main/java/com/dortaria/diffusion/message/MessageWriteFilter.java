package com.dortaria.diffusion.message;

import java.nio.ByteBuffer;

/**
 * Allows for a filter to be inserted into the writing loop.
 */
public interface MessageWriteFilter {

    /**
     * Filters a byte of the message being written.
     *
     * @param value the byte value
     * @param message the current message.
     */
    void filterByte(byte value, ByteBuffer message);
}
