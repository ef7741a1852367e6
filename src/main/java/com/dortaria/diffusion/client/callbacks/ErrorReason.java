package com.dortaria.diffusion.client.callbacks;

/**
 * An object representing a reason that an operation failed. This could be
 * systems errors, a invalid data or a conflict with existing handlers.
 */
public final class ErrorReason {

    /**
     * Communication failure.
     */
    public static final ErrorReason COMMUNICATION_FAILURE = new ErrorReason(100, "Communication with server failed");

    /**
     * Session is closed.
     */
    public static final ErrorReason SESSION_CLOSED = new ErrorReason(101, "Session is closed");

    /**
     * Request timeout: operation timed out.
     */
    public static final ErrorReason REQUEST_TIME_OUT = new ErrorReason(102, "Request time out");

    /**
     * Access denied: permissions were not sufficient for the operation
     * requested.
     */
    public static final ErrorReason ACCESS_DENIED = new ErrorReason(103, "Access denied");

    /**
     * Unsupported service.
     */
    public static final ErrorReason UNSUPPORTED = new ErrorReason(104, "Unsupported service");

    /**
     * A callback threw an unhandled exception.
     */
    public static final ErrorReason CALLBACK_EXCEPTION =
        new ErrorReason(105, "An application callback threw an exception. Check logs for more information.");

    /**
     * Invalid data.
     */
    public static final ErrorReason INVALID_DATA = new ErrorReason(106, "Invalid data.");

    /**
     * There was no session available. Usually they either never existed, or
     * they have subsequently been closed.
     */
    public static final ErrorReason NO_SUCH_SESSION = new ErrorReason(107, "No session was found");

    /**
     * Datatype incompatible with operation.
     */
    public static final ErrorReason INCOMPATIBLE_DATATYPE = new ErrorReason(108, "Datatype is incompatible");

    /**
     * A message was not handled.
     */
    public static final ErrorReason UNHANDLED_MESSAGE = new ErrorReason(109, "A message was not handled");

    /**
     * The cluster repartitioned.
     */
    public static final ErrorReason CLUSTER_REPARTITION =
        new ErrorReason(110, "The cluster was repartitioning and the request could not be routed.");

    /**
     * Topic operation not performed because it is managed by a component that
     * prohibits external updates.
     */
    public static final ErrorReason INCOMPATIBLE_STATE =
        new ErrorReason(111, "Topic operation not performed because it is managed by a component that prohibits external updates");

    /**
     * Request could not be routed.
     */
    public static final ErrorReason CLUSTER_ROUTING = new ErrorReason(112, "The cluster operation could not be routed.");

    /**
     * Topic tree handler not registered because a conflicting registration
     * exists on the same branch of the topic tree.
     */
    public static final ErrorReason TOPIC_TREE_REGISTRATION_CONFLICT =
        new ErrorReason(200, "A conflicting registration exists on the same branch of the topic tree");

    /**
     * A conflict with an existing handler.
     */
    public static final ErrorReason HANDLER_CONFLICT = new ErrorReason(201, "Conflict with existing handler");

    /**
     * The provided path was invalid.
     */
    public static final ErrorReason INVALID_PATH = new ErrorReason(202, "Invalid path");

    /**
     * The code alone is the identity of a reason. Codes 100 to 112 are general failures, and 200
     * to 202 cover handler and path registration.
     */
    private final int reasonCode;
    private final String description;

    /**
     * Constructor.
     *
     * @param reasonCode The reason code.
     * @param description The reason description.
     */
    public ErrorReason(int reasonCode, String description) {
        // Code uniqueness is not checked. A new reason reusing an existing code compares equal to
        // that constant.
        this.reasonCode = reasonCode;
        this.description = description;
    }

    /**
     * Returns the reason code.
     *
     * @return the reason code.
     */
    public int getReasonCode() {
        return reasonCode;
    }

    /**
     * Returns the reason description.
     *
     * @return the description.
     */
    public String getDescription() {
        return description;
    }

    @Override
    public int hashCode() {
        // Hashing the code alone stays consistent with equals, which ignores the description.
        return getReasonCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // The class is final, so this getClass check behaves the same as instanceof.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        ErrorReason other = (ErrorReason) o;
        // Descriptions are not compared. Two reasons with the same code and different text are
        // equal.
        return other.getReasonCode() == getReasonCode();
    }

    @Override
    public String toString() {
        // E.g. ACCESS_DENIED prints as "103: Access denied".
        return reasonCode + ": " + description;
    }
}
