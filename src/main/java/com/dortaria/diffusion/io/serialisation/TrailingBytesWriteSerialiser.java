package com.dortaria.diffusion.io.serialisation;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An interface for writing data into an output stream with an additional tail of binary data.
 *
 * @param <V> payload value type
 */
public interface TrailingBytesWriteSerialiser<V> extends WriteSerialiser<V> {

    /**
     * Writes the head (non-binary part) of a payload to an output stream.
     *
     * @param out the stream to write to
     * @param v the value to serialise
     * @throws IOException if a low-level error occurs whilst writing
     */
    void writeHead(OutputStream out, V v) throws IOException;

    /**
     * Gets the tail (binary part) of a payload as binary data.
     *
     * @param v the value to serialise
     * @return the tail of a payload as binary data
     */
    IBytes getTail(V v);

    @Override
    default void write(OutputStream out, V v) throws IOException {
        // Wire layout is head, then a 32-bit tail length, then the tail bytes. For a 5-byte tail,
        // the head is followed by the int 5 and those 5 bytes.
        writeHead(out, v);

        IBytes tail = getTail(v);
        int tailLen = tail.length();

        EncodedDataCodec.writeInt32(out, tailLen);

        tail.copyTo(out);
    }
}
