/*
 * Encodes a message queue policy as a conflation flag, a zero throttling byte and a zero limit.
 * Decoding returns one of the two shared policy instances.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.features.control.clients.MessageQueuePolicy;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serializer for {@link MessageQueuePolicy}.
 *
 */
@Immutable
@CommandSerialiser(
    spec = "message-queue-policy",
    valueType = MessageQueuePolicy.class)
public final class MessageQueuePolicySerialiser extends AbstractSerialiser<MessageQueuePolicy> {

    private static final byte UNTHROTTLED = 0;
    private static final int UNLIMITED = 0;

    @Override
    public void write(OutputStream out, MessageQueuePolicy value) throws IOException {
        // Only isConflated is consulted, so any MessageQueuePolicy implementation is accepted and
        // none of its other state is carried.
        EncodedDataCodec.writeBoolean(out, value.isConflated());
        // Throttling and limit fields are not used by these policies
        EncodedDataCodec.writeByte(out, UNTHROTTLED);
        EncodedDataCodec.writeInt32(out, UNLIMITED);
    }

    @Override
    protected MessageQueuePolicy readUnchecked(InputStream in) throws IOException {
        boolean conflated = EncodedDataCodec.readBoolean(in);
        // Throttling and limit fields are not used by these policies
        EncodedDataCodec.readByte(in);
        // Both trailing fields must still be consumed so the stream stays positioned at the next
        // value, even though their contents are ignored.
        EncodedDataCodec.readInt32(in);
        // Returns the shared constants, so a decoded policy is the same object as
        // MessageQueuePolicyImpl.conflated() or unconflated().
        return conflated ? MessageQueuePolicyImpl.conflated() : MessageQueuePolicyImpl.unconflated();
    }
}
