package com.dortaria.diffusion.utils.bytebuffer;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.utils.unsafe.UnsafeAccess;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.function.Consumer;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * A non-portable {@link ByteBuffer#isDirect() direct} buffer cleaning
 * mechanism. It uses {@code Unsafe.invokeCleaner} where available, otherwise
 * the {@code cleaner} field of the direct buffer. If neither can be found,
 * freeing has no effect.
 */
@Immutable
final class FreeDirectByteBuffer {
    private static final Logger LOG = I18nLogger.getLogger(FreeDirectByteBuffer.class);

    /**
     * A consumer that frees buffers.
     */
    private static final Consumer<ByteBuffer> FREE;

    /**
     * The field offset in the DirectByteBuffer instance.
     */
    private static final long FIELD_OFFSET;

    /**
     * The clean method.
     */
    private static final Method CLEAN_METHOD;

    static {
        // A throwaway buffer used only to discover the cleaner; it is freed at the end of this
        // block.
        ByteBuffer direct = ByteBuffer.allocateDirect(1);

        long fieldOffset = -1L;
        Method clean = null;
        Consumer<ByteBuffer> free = null;
        try {
            // This fails before JDK 9
            clean = UnsafeAccess.UNSAFE.getClass().getDeclaredMethod("invokeCleaner", ByteBuffer.class);
            free = FreeDirectByteBuffer::freeJava9;
        } catch (ReflectiveOperationException | SecurityException e) {
            try {
                final Field cleanerField = direct.getClass().getDeclaredField("cleaner");
                cleanerField.setAccessible(true);

                // The cleaner object provides the clean method
                Object cleaner = cleanerField.get(direct);
                clean = cleaner.getClass().getDeclaredMethod("clean");
                // The offset is kept so that freeJava8 can read each buffer's cleaner through
                // Unsafe without reflective field access.
                fieldOffset = UnsafeAccess.UNSAFE.objectFieldOffset(cleanerField);
                free = FreeDirectByteBuffer::freeJava8;
            } catch (ReflectiveOperationException | SecurityException e2) {
                LOG.info(
                    "JDK_UNSUPPORTED_FEATURE",
                    "Failed to find sun.misc.Unsafe.invokeCleaner",
                    e);
                LOG.warn(
                    "JDK_UNSUPPORTED_FEATURE",
                    "Failed to find DirectByteBuffer cleaner field",
                    e2);

                // With no cleaner available, direct memory is released only when the garbage
                // collector reclaims the buffer.
                free = ignored -> { };
            }
        }

        FIELD_OFFSET = fieldOffset;
        CLEAN_METHOD = clean;
        FREE = free;

        // The 1-byte buffer is freed now
        freeDirectBuffer(direct);
    }

    /**
     * Not instantiable.
     */
    private FreeDirectByteBuffer() {
        super();
    }

    /**
     * Releases explicitly memory obtained from a direct buffer.
     * @param buffer The direct buffer to be released.
     */
    static void freeDirectBuffer(ByteBuffer buffer) {
        FREE.accept(buffer);
    }

    /**
     * Releases explicitly memory obtained from a direct buffer in a JDK8 environment.
     *
     * @param buffer The direct buffer to be released.
     */
    private static void freeJava8(ByteBuffer buffer) {
        if (!buffer.isDirect()) {
            throw new IllegalArgumentException("buffer is non-direct");
        }

        // Duplicates and slices have no cleaner of their own, which this check relies on to reject
        // them.
        Object cleaner = UnsafeAccess.UNSAFE.getObject(buffer, FIELD_OFFSET);

        if (cleaner == null) {
            throw new IllegalArgumentException("duplicate or slice");
        }

        try {
            // A failure inside clean() is logged rather than thrown.
            CLEAN_METHOD.invoke(cleaner);
        } catch (ReflectiveOperationException | SecurityException e) {
            LOG.warn(
                "JDK_UNSUPPORTED_FEATURE",
                "Failed to clean DirectByteBuffer",
                e);
        }
    }

    /**
     * Releases explicitly memory obtained from a direct buffer in a JDK9 environment.
     *
     * @param buffer The direct buffer to be released.
     */
    private static void freeJava9(ByteBuffer buffer) {
        try {
            // invokeCleaner rejects non-direct buffers, slices and duplicates with an exception;
            // that exception is unwrapped from the reflective call and rethrown.
            CLEAN_METHOD.invoke(UnsafeAccess.UNSAFE, buffer);
        } catch (IllegalAccessException | SecurityException e) {
            LOG.warn(
                "JDK_UNSUPPORTED_FEATURE",
                "Failed to clean DirectByteBuffer",
                e);
        } catch (InvocationTargetException e) {
            // Rethrow the exception raised by the cleaner
            throw (RuntimeException)e.getCause();
        }
    }
}
