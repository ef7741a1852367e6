package com.dortaria.diffusion.client.types;

/**
 *  An error report provides a message, and is usually used with an
 *  Exception.
 * 
 */
public interface ErrorReport {

    /**
     * The message describing the problem.
     * @return an error message
     */
    String getMessage();

    /**
     * For a message associated with a parsed configuration document, the line
     * where the problem was inferred from.  Otherwise -1.
     * @return a line number, or -1 if undefined
     */
    int getLine();

    /**
     * Indicates the column where the problem started.
     * @see #getLine()
     * @return a column number, or -1 if undefined
     */
    int getColumn();
}
