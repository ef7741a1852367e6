package com.dortaria.diffusion.utils;

import java.io.EOFException;
import java.io.IOException;
import java.net.BindException;
import java.nio.channels.ClosedChannelException;

/**
 * Class to help with Exceptions.
 *
 */
public final class Exceptions {

    /**
     * Strings which can appear in IOExceptions signalling that the connection
     * was closed in a normal, albeit uncontrolled way.
     *
     * Note that the close reason shows up in <em>some</em> Windows error
     * messages as a ending rather than starting string, so we need to cope with
     * this.
     */
    private static final String[] ACCEPTABLE_CLOSE_DESCRIPTIONS = {
        "An existing connection was forcibly closed by the remote host",
        "Connection reset by peer",
        "Broken pipe",
        "An established connection was aborted by the software in your host "
            + "machine",
        "Connection refused",
        "Inbound closed before receiving peer's close_notify: possible "
            + "truncation attack?"
    };

    /**
     * Prevents instantiation.
     */
    private Exceptions() {

    }

    /**
     * Returns the first throwable of the given type, from throwable
     * and its chain.
     *
     * @param exceptionClass type to match.
     * @param throwable to search.
     * @param <T> generic type.
     * @return first matching throwable.
     */
    private static <T extends Throwable> T firstInstanceOf(Throwable throwable,
                                                           Class<T> exceptionClass) {
        // Walks the cause chain from the outermost exception; a null throwable yields null
        // straight away.
        for (Throwable t = throwable; t != null; t = t.getCause()) {
            if (exceptionClass.isInstance(t)) {
                return exceptionClass.cast(t);
            }
        }
        return null;
    }

    /**
     * Is the exception simply because of a closed connection?
     * <p>
     * For many purposes, the chain of exceptions that can be reported when a
     * connection is silently dropped from the other end has to be treated as
     * basically nil, with the log level reduced from that which would be used
     * if the exception is of a more unusual kind.
     *
     * @param t The exception to tests
     * @return <code>true</code> if this is a standard close exception that can
     * be treated as the end of the connection, <code>false</code> if this
     * exception should be more widely investigated.
     */
    public static boolean isAcceptableClose(Throwable t) {
        return acceptableCloseDescription(t) != null;
    }

    /**
     * Is the exception simply because of a closed connection?
     * <p>
     * For many purposes, the chain of exceptions that can be reported when a
     * connection is silently dropped from the other end has to be treated as
     * basically nil. Often it isn't useful to log a stack trace of a normal
     * close.
     *
     * @param t The root of the exception tree to test.
     * @return a short description of the close if this is a standard close
     * exception that can be treated as the end of the connection, or
     * {@code null} otherwise.
     */
    public static String acceptableCloseDescription(Throwable t) {
        // A null throwable totally ignored
        IOException ioThrowable = firstInstanceOf(t, IOException.class);
        // With no IOException anywhere in the chain, the close is not treated as a normal one.
        if (ioThrowable == null) {
            return null;
        }

        // Some types of exceptions are too known to be worth logging, so just
        // note that a connection has closed
        if (ioThrowable instanceof EOFException) {
            return "EOF";
        } else if (ioThrowable instanceof ClosedChannelException) {
            // The class name is used as the description because a ClosedChannelException usually
            // has no message.
            return ioThrowable.getClass().getName();
        }

        String message = ioThrowable.getMessage();
        if (message != null) {
            // Both prefix and suffix are checked because some platforms put the known text at the
            // end of a longer message.
            for (String closeIfMessage : ACCEPTABLE_CLOSE_DESCRIPTIONS) {
                if (message.startsWith(closeIfMessage)
                    || message.endsWith(closeIfMessage)) {
                    // Discovered a special case
                    return message;
                }
            }
        }

        // For other errors, need to check the cause to make sure that there
        // isn't something clever on the end of the chain that illustrates a
        // less normal situation
        return acceptableCloseDescription(ioThrowable.getCause());
    }

    /**
     * Is the exception a BindException?
     * <p>
     * Searches the chain of exceptions that can be reported when binding to an
     * already-bound port.
     *
     * @param t The root of the exception tree to test.
     * @return <code>true</code> if the exception is a BindException
     */
    public static boolean isBindException(Exception t) {
        // Finds a BindException at any depth of the cause chain.
        for (Throwable throwable = t; throwable != null;
            throwable = throwable.getCause()) {
            if (throwable instanceof BindException) {
                return true;
            }
        }
        return false;
    }
}
