/*
 * Holds an immutable error report made of a message and a line and column position. Equality and
 * hashing compare all three values, and the string form puts the position after the message.
 */
package com.dortaria.diffusion.types;

import com.dortaria.diffusion.client.types.ErrorReport;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link ErrorReport}.
 */
@Immutable
public final class ErrorReportImpl implements ErrorReport {

    private final String message;
    private final int line;
    private final int column;

    /**
     * Constructor.
     *
     * @param message the message
     * @param line the line number
     * @param column the column number
     */
    public ErrorReportImpl(String message, int line, int column) {
        this.message = message;
        this.line = line;
        this.column = column;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public int getLine() {
        return line;
    }

    @Override
    public int getColumn() {
        return column;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = message.hashCode();
        result = prime * result + line;
        result = prime * result + column;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final ErrorReportImpl other = (ErrorReportImpl) obj;
        return message.equals(other.message)
            && line == other.line
            && column == other.column;
    }

    @Override
    public String toString() {
        return message + " [" + line + ":" + column + "]";
    }
}
