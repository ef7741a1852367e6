package com.dortaria.diffusion.io.bytebuffer.serialisation;

import com.dortaria.diffusion.utils.CharsetUtils;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Abstract type for {@link ByteBufferDeserialiser} implementations that produce deserialised
 * objects.
 * <p>
 * Deserialisers can be designed either by deriving from this class or by
 * implementing an instance of {@link ByteBufferDeserialiser} that wraps
 * an object that derives from this class.
 *
 */
public abstract class AbstractByteBufferDeserialiser implements ByteBufferDeserialiser {

    @Override
    public final Object read(ByteBuffer buffer) throws DeserialisationException {
        // Underflow is reported as INSUFFICIENT_DATA so the caller can retry once more bytes
        // arrive. The buffer position is not restored here.
        try {
            return doRead(buffer);
        } catch (BufferUnderflowException ignored) {
            return DeserialisationResult.INSUFFICIENT_DATA;
        }
    }

    /**
     * Do the deserialisation.
     * <p>
     * Where the bytes are not sufficient to complete the deserialisation
     * {@link DeserialisationResult#INSUFFICIENT_DATA} may be returned or
     * {@link BufferUnderflowException} thrown.
     *
     * @param buffer the buffer to read from
     * @return A result of the deserialisation.
     * @throws BufferUnderflowException if the buffer holds too few bytes
     * @throws DeserialisationException if the bytes are invalid
     */
    protected abstract Object doRead(ByteBuffer buffer)
            throws BufferUnderflowException, DeserialisationException;

    /**
     * Read a length-prefixed UTF-8 string from the buffer.
     *
     * @param input the buffer to read from
     * @return the string
     * @throws BufferUnderflowException if there's insufficient capacity to read
     * this object
     * @throws DeserialisationException if the string size is negative
     */
    public static final String readString(ByteBuffer input)
        throws BufferUnderflowException, DeserialisationException {
        // Read in the buffer's own byte order.
        int size = input.getInt();
        if (size < 0) {
            throw new DeserialisationException("Negative string size");
        }
        // Checked before allocating, so a large declared size backed by few bytes allocates
        // nothing. read() turns this into INSUFFICIENT_DATA.
        if (size > input.remaining()) {
            throw new BufferUnderflowException();
        }
        byte[] bytes = new byte[size];
        input.get(bytes);
        return CharsetUtils.bytesUTF8ToString(bytes);
    }
}
