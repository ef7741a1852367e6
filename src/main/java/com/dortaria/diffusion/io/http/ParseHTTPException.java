package com.dortaria.diffusion.io.http;

import com.dortaria.diffusion.io.bytebuffer.serialisation.DeserialisationException;

/**
 * Specific exception delivered to indicate problems parsing the stream.
 *
 */
public final class ParseHTTPException extends DeserialisationException {
  private static final long serialVersionUID = -873612190125231306L;

  /**
   * Return an exception with location omitted.
   *
   * @param message the message
   */
  public static ParseHTTPException logWithoutStackTrace(String message) {
    // Passes omitStackTrace as true; both public constructors pass false, so this factory is the
    // only way to get an exception built this way.
    return new ParseHTTPException(message, true);
  }


  /**
   * Constructs a new exception with the specified detail message. The cause is
   * not initialized, and may subsequently be initialized by a call to
   * {@link #initCause}.
   *
   * @param message the detail message. The detail message is saved for later
   *        retrieval by the {@link #getMessage()} method.
   */
  public ParseHTTPException(String message) {
    this(message, false);
  }

  /**
   * Constructs a new exception with the specified detail message and cause.
   *
   * <p>
   * Note that the detail message associated with {@code cause} is not
   * automatically incorporated into this exception's detail message.
   *
   * @param message the detail message (which is saved for later retrieval by
   *        the {@link #getMessage()} method).
   * @param cause the cause (which is saved for later retrieval by the
   *        {@link #getCause()} method). (A <tt>null</tt> value is permitted,
   *        and indicates that the cause is nonexistent or unknown.)
   */
  public ParseHTTPException(String message, Throwable cause) {
    super(message, cause, false);
  }

  /**
   * Private so the omit flag is reachable only through logWithoutStackTrace; the cause is always
   * null here.
   */
  private ParseHTTPException(String message, boolean omitStackTrace) {
    super(message, null, omitStackTrace);
  }
}
