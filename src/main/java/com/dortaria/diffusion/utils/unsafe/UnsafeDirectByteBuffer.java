package com.dortaria.diffusion.utils.unsafe;

import static com.dortaria.diffusion.utils.unsafe.UnsafeAccess.UNSAFE;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Access to the native memory of direct byte buffers.
 */
public final class UnsafeDirectByteBuffer {

    /**
     * Offset of the {@code address} field of {@link Buffer}, which holds the native base address
     * of a direct buffer.
     */
    private static final long ADDRESS_OFFSET;

    static {
        try {
            // Resolved once, when the class loads. If the field is missing, the class fails to
            // initialise.
            ADDRESS_OFFSET = UNSAFE.objectFieldOffset(Buffer.class.getDeclaredField("address"));
        }
        catch (NoSuchFieldException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private UnsafeDirectByteBuffer() {
        // Prevent instantiation
    }

    /**
     * Returns the native base address of a direct buffer. Position 0 of the buffer is at this
     * address.
     *
     * @param buffer a direct buffer
     * @return the address of the buffer's memory
     */
    public static long getAddress(ByteBuffer buffer) {
        // Reads the raw field, so the buffer's position and limit are not applied. The caller must
        // pass a direct buffer.
        return UNSAFE.getLong(buffer, ADDRESS_OFFSET);
    }
}
