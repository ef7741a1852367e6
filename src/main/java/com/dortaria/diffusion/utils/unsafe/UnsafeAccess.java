package com.dortaria.diffusion.utils.unsafe;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * Holds the shared {@link Unsafe} instance.
 * <p>
 * The instance is read from the private {@code theUnsafe} field, which the
 * {@code jdk.unsupported} module leaves open to reflection.
 */
public final class UnsafeAccess {

    /**
     * The {@link Unsafe} instance.
     */
    public static final Unsafe UNSAFE;

    static {
        try {
            final Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            UNSAFE = (Unsafe) field.get(null);
        }
        catch (ReflectiveOperationException | RuntimeException e) {
            // If this fails, every later use of this class throws NoClassDefFoundError, including
            // use through UnsafeDirectByteBuffer. RuntimeException also covers a refused
            // setAccessible.
            throw new ExceptionInInitializerError(e);
        }
    }

    private UnsafeAccess() {
        // Prevent instantiation
    }
}
