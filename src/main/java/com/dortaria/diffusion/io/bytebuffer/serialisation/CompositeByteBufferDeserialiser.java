package com.dortaria.diffusion.io.bytebuffer.serialisation;

import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * A ByteBufferDeserializer that combines a sequence of other
 * deserializers.
 *
 */
@Immutable
public final class CompositeByteBufferDeserialiser extends AbstractByteBufferDeserialiser {
    /**
     * Order matters: the first result that is not UNRECOGNISED wins.
     */
    private final ByteBufferDeserialiser[] delegates;

    /**
     * Returns a ByteBufferDeserialiser that will attempt the given
     * deserialisers in the same order as provided.
     */
    public static ByteBufferDeserialiser of(ByteBufferDeserialiser... delegates) {
        return new CompositeByteBufferDeserialiser(delegates);
    }

    private CompositeByteBufferDeserialiser(ByteBufferDeserialiser[] delegates) {
        // The array is held as passed, not copied.
        this.delegates = delegates;
    }

    @Override
    public Object doRead(ByteBuffer buffer) throws DeserialisationException {
        int start = buffer.position();
        for (ByteBufferDeserialiser deserialiser : delegates) {
            Object result = deserialiser.read(buffer);
            // INSUFFICIENT_DATA, DISCARDED and exceptions end the search. Only UNRECOGNISED moves
            // on to the next delegate.
            if (DeserialisationResult.decode(result) != DeserialisationResult.UNRECOGNISED) {
                return result;
            }
            // Rewind so that each delegate starts at the same position. An overall UNRECOGNISED
            // result leaves the buffer at start.
            buffer.position(start);
        }
        return DeserialisationResult.UNRECOGNISED;
    }

}
