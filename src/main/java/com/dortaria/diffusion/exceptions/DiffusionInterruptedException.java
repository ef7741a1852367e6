package com.dortaria.diffusion.exceptions;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;

/**
 * Exception indicating that an API call thread was interrupted.
 *
 */
public class DiffusionInterruptedException extends DiffusionRuntimeException {
    private static final long serialVersionUID = 824310831336558206L;

    /**
     * Construct a {@link DiffusionInterruptedException} from a {@link InterruptedException}.
     *
     * @param interruptedException The interrupted exception.
     */
    public DiffusionInterruptedException(InterruptedException interruptedException) {
        super("Thread interrupted", interruptedException);
    }

    /**
     * Construct a {@link DiffusionInterruptedException} indicating that the current thread was interrupted.
     */
    public DiffusionInterruptedException() {
        // The cast selects the InterruptedException constructor. A bare null would be ambiguous
        // between the two single-argument constructors. The cause is left null.
        this((InterruptedException) null);
    }

    /**
     * Construct a {@link DiffusionInterruptedException} from a {@link InterruptedIOException}.
     *
     * @param interruptedIOException The interrupted IO exception.
     */
    private DiffusionInterruptedException(InterruptedIOException interruptedIOException) {
        super("Thread interrupted due to IO exception", interruptedIOException);
    }

    /**
     * Throw a {@link DiffusionInterruptedException} if the given {@link IOException} indicates that the calling thread
     * was interrupted. This assumes that all interrupted {@link IOException IOExceptions} were caused by a thread
     * interruption; {@link SocketTimeoutException SocketTimeoutExceptions} are excluded.
     *
     * @param ioException The IO exception.
     */
    public static void ioException(IOException ioException) {
        // SocketTimeoutException extends InterruptedIOException but signals a timeout, not an
        // interrupt, so it is excluded. Any other IOException returns normally, and the caller
        // must still handle it.
        if (ioException instanceof InterruptedIOException &&
                !(ioException instanceof SocketTimeoutException)) {
            throw new DiffusionInterruptedException((InterruptedIOException) ioException);
        }
    }
}
