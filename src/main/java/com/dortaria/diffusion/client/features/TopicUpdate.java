package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.session.SessionException;

import java.util.Optional;

/**
 * Types used by the topic update operations of {@link Topics}.
 *
 */
public interface TopicUpdate {

    /**
     * The result of applying a JSON patch.
     */
    interface JsonPatchResult {

        /**
         * @return The index of the patch operation that failed, or empty if
         *         the whole patch was applied
         */
        Optional<Integer> failedOperation();
    }

    /**
     * This exception is thrown when a JSON patch cannot be parsed.
     */
    final class InvalidPatchException extends SessionException {
        /**
         * Fixed serialVersionUID keeps serialized instances compatible while fields stay unchanged.
         */
        private static final long serialVersionUID = -8077585883362199852L;

        /**
         * Constructor.
         *
         * @param message The error message.
         */
        public InvalidPatchException(String message) {
            // Only a message is kept and no cause is attached, so the parse detail must be in the
            // message text.
            super(message);
        }
    }

    /**
     * This exception is thrown when a JSON patch fails to apply.
     */
    final class FailedPatchException extends SessionException {
        /**
         * Fixed serialVersionUID keeps serialized instances compatible while fields stay unchanged.
         */
        private static final long serialVersionUID = -3513080680396253117L;

        /**
         * Constructor.
         *
         * @param message The error message.
         */
        public FailedPatchException(String message) {
            // This is separate from InvalidPatchException so callers can tell a patch that could
            // not be parsed from one that parsed but failed to apply.
            super(message);
        }
    }
}
