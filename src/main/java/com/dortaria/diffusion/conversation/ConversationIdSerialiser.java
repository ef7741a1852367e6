/*
 * Writes a ConversationId as the 64-bit encoding of its long value and reads it back into a
 * ConversationId, so the id round-trips unchanged, including ONEWAY_CID's 0.
 */
package com.dortaria.diffusion.conversation;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link ConversationId}.
 */
@Immutable
@CommandSerialiser(spec = "conversation-id", valueType = ConversationId.class)
public final class ConversationIdSerialiser extends AbstractSerialiser<ConversationId> {

    @Override
    public void write(OutputStream out, ConversationId cid) throws IOException {
        // Only the long value travels, so equal ids always encode the same way.
        EncodedDataCodec.writeInt64(out, cid.getId());
    }

    @Override
    public ConversationId readUnchecked(InputStream in) throws IOException {
        final long id = EncodedDataCodec.readInt64(in);
        // Each read builds a new instance, so compare ids with equals, not identity.
        return new ConversationId(id);
    }
}
