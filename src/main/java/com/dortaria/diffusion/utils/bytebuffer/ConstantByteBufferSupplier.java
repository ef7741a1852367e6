package com.dortaria.diffusion.utils.bytebuffer;

import java.nio.ByteBuffer;

/**
 * This class provides an abstraction for a constant
 * represented as a {@link ByteBuffer} instance.
 *
 */
public abstract class ConstantByteBufferSupplier  {

    private final ByteBuffer buffer;

    /**
     * Creates a supplier of constant buffers based on derived class.
     */
    public ConstantByteBufferSupplier() {
        // This runs before the subclass's own field initialisers, so initialiseBuffer() must not
        // depend on subclass instance fields.
        buffer = initialiseBuffer();
    }

    /**
     * @return a read-only view of the {@link ByteBuffer} instance representing the constant.
     * Changes to its position and limit are only visible to the current caller.
     */
    public ByteBuffer get() {
        // Each call returns a new view over the same content, so one caller's position and limit
        // changes never affect another caller.
        return buffer.asReadOnlyBuffer();
    }

    /**
     * Must be defined in derived sub-classes to prepare the resource.
     * @return the {@link ByteBuffer} instance representing the constant.
     */
    protected abstract ByteBuffer initialiseBuffer();
}
