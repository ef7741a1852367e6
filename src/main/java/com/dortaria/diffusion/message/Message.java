package com.dortaria.diffusion.message;

import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.utils.math.DiffusionMath;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

/**
 * A message that is transmitted between the client and Diffusion server.
 */
public interface Message {

    /**
     * The number of bits to shift the message length in order to calculate
     * its billed cost.
     */
    static final int BILLING_MESSAGE_BIT_SHIFT = -1 + DiffusionMath
        .highestBit(Integer.getInteger("diffusion.billing_message_divisor", Integer.MIN_VALUE));

    /**
     * Determines the size of the message body, i.e., minus the header.
     *
     * @return the body size.
     */
    int bodySize();

    /**
     * Determines the size of the entire message, including the header.
     *
     * @param connectionInfo the properties of the transport connection for
     *        which the message size will be calculated.
     * @return the entire size.
     */
    int size(ConnectionInfo connectionInfo);

    /**
     * Write the entire message, including the header.
     *
     * @param buffer the destination buffer.
     * @param connectionInfo the properties of the transport connection on
     *        which the message will be transmitted.
     * @exception BufferOverflowException if the message is too big to fit in
     *            the buffer.
     */
    void write(ByteBuffer buffer, ConnectionInfo connectionInfo) throws BufferOverflowException;

    /**
     * Write the entire message, including the listen header.
     *
     * @param out the output stream.
     * @param connectionInfo the properties of the transport connection on
     *        which the message will be transmitted.
     * @throws IOException if there is an error during IO.
     */
    void writeWithPollingHeader(OutputStream out, ConnectionInfo connectionInfo) throws IOException;

    /**
     * @return the number of messages that this message should be charged as
     *         as a client.
     */
    default int billedCost() {
        // Charges by body size only, so header bytes never change the cost.
        return Message.billedCostCalculation(bodySize());
    }

    /**
     * Pure function for calculating the billed cost of a message.
     *
     * @param bodySize the size of the message body (in bytes)
     * @return the calculated billed cost.
     */
    static int billedCostCalculation(int bodySize) {
        // Every message costs at least 1. For example, with a shift of 10 a 2500-byte body costs 1
        // + (2500 >> 10) = 3. Java uses only the low five bits of the shift amount.
        return 1 + (bodySize >> BILLING_MESSAGE_BIT_SHIFT);
    }
}
