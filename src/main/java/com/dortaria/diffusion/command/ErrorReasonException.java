/*
 * Wraps an ErrorReason in a runtime exception and translates in both directions between reason
 * codes and the exception types the client API throws. Two static maps, filled once by the static
 * initializer through mapException, hold the translations: reason code to exception constructor,
 * and exact exception class to reason. toApiException turns a wrapped reason into the API
 * exception registered for its code, or into a SessionException when no constructor is registered.
 * serviceExceptionToErrorReason and localExceptionToErrorReason go the other way and fall back to
 * COMMUNICATION_FAILURE for classes with no entry.
 */
package com.dortaria.diffusion.command;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.ClusterRepartitionException;
import com.dortaria.diffusion.client.features.ClusterRoutingException;
import com.dortaria.diffusion.client.features.HandlerConflictException;
import com.dortaria.diffusion.client.features.IncompatibleDatatypeException;
import com.dortaria.diffusion.client.features.IncompatibleTopicException;
import com.dortaria.diffusion.client.features.IncompatibleTopicStateException;
import com.dortaria.diffusion.client.features.InvalidUpdateStreamException;
import com.dortaria.diffusion.client.features.NoSuchSessionException;
import com.dortaria.diffusion.client.features.NoSuchTopicException;
import com.dortaria.diffusion.client.features.RejectedRequestException;
import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.features.TopicUpdate;
import com.dortaria.diffusion.client.features.UnhandledMessageException;
import com.dortaria.diffusion.client.features.UnsatisfiedConstraintException;
import com.dortaria.diffusion.client.features.UpdateFailedException;
import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.internal.services.RegisteredHandlerException;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.session.SessionException;
import com.dortaria.diffusion.client.session.SessionSecurityException;
import com.dortaria.diffusion.command.sender.UnsupportedServiceRequestException;
import com.dortaria.diffusion.exceptions.DiffusionRuntimeException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.function.Function;

import net.jcip.annotations.Immutable;

/**
 * An exception class wrapping an ErrorReason
 *
 */
@Immutable
public final class ErrorReasonException extends DiffusionRuntimeException {

    private static final long serialVersionUID = 6640373042710647540L;
    /**
     * The reason carried by this exception; its code selects the translation in toApiException,
     * and localExceptionToErrorReason returns it unchanged.
     */
    private final ErrorReason reason;

    /**
     * Reason codes defined here in addition to those on ErrorReason itself. DELTA_WITHOUT_VALUE
     * gets no entry in the static block, so toApiException wraps it in a SessionException rather
     * than a specific type.
     */
    public static final ErrorReason INCOMPATIBLE_UPDATE = new ErrorReason(500, "Update type is incompatible with topic type");
    public static final ErrorReason UPDATE_FAILED = new ErrorReason(501, "Update failed - possible content incompatibility");
    public static final ErrorReason MISSING_TOPIC = new ErrorReason(503, "Topic does not exist");
    public static final ErrorReason DELTA_WITHOUT_VALUE = new ErrorReason(505, "An attempt has been made to apply a delta to a topic that does not yet have a value");
    public static final ErrorReason NO_SUCH_TOPIC = new ErrorReason(9000, "No topic was found");
    public static final ErrorReason NOT_A_TIMESERIES_TOPIC = new ErrorReason(9001, "Topic is not a time series topic");
    public static final ErrorReason NO_SUCH_EVENT = new ErrorReason(9002, "No time series event was found");
    public static final ErrorReason REJECTED_REQUEST = new ErrorReason(9003, "A request has been rejected by the recipient session");

    public static final ErrorReason TOPIC_EXISTS_MISMATCH = new ErrorReason(9004, "A topic could not be added because one already exists with a different specification");
    public static final ErrorReason TOPIC_PATH_INVALID = new ErrorReason(9005, "A topic could not be added because an invalid path was specified");
    public static final ErrorReason TOPIC_SPECIFICATION_INVALID = new ErrorReason(9006, "A topic could not be added because an invalid specification was supplied");
    public static final ErrorReason TOPIC_LICENSE_LIMIT = new ErrorReason(9007, "A topic could not be added because the topic would breach a licensing limit");

    public static final ErrorReason INCOMPATIBLE_TOPIC_EXISTS = new ErrorReason(9010, "A topic could not be added because an incompatible topic already exists at the specified path");
    public static final ErrorReason UNEXPECTED_TOPIC_ADD_FAILURE = new ErrorReason(9011, "An unexpected error occurred when creating a topic");
    public static final ErrorReason UNSATISFIED_CONSTRAINT = new ErrorReason(9012, "The topic update failed because the constraint was not satisfied");

    public static final ErrorReason INVALID_UPDATE_STREAM = new ErrorReason(9013, "The topic update failed because the update stream is no longer valid");

    public static final ErrorReason INVALID_JSON_PATCH = new ErrorReason(9014, "Parsing the JSON patch failed");
    public static final ErrorReason APPLY_PATCH_FAIL = new ErrorReason(9015, "The JSON patch failed to apply. This happens when attempting to parse an illegal CBOR value.");

    public static final ErrorReason REMOTE_SERVER_EXISTS = new ErrorReason(9016, "A remote server with the specified name already exists");

    /**
     * Registers one reason in both maps. The constructor is called once with an empty message only
     * to learn the exception class for the reverse map, so every registered constructor must
     * accept any string. When two reasons share a class, the later call overwrites the reverse
     * entry.
     */
    private static void mapException(ErrorReason reason, Function<String, Exception> constructor) {
        CODE_TO_EXCEPTION.put(reason.getReasonCode(), constructor);
        EXCEPTION_TO_CODE.put(constructor.apply("").getClass(), reason);
    }

    /**
     * These maps must stay declared above the static block; static initializers run in textual
     * order, and moving the block first would have mapException call put on a null map.
     */
    private static final Map<Integer, Function<String, Exception>> CODE_TO_EXCEPTION = new HashMap<>();
    /**
     * Keys are exact classes, and lookups use getClass(), so a subclass of a registered exception
     * has no entry and does not inherit its parent's reason.
     */
    private static final Map<Class<? extends Exception>, ErrorReason> EXCEPTION_TO_CODE = new HashMap<>();
    static {
        mapException(ErrorReason.ACCESS_DENIED, SessionSecurityException::new);
        mapException(MISSING_TOPIC, NoSuchTopicException::new);
        // Both 503 and 9000 build a NoSuchTopicException, and because this line runs last, that
        // class maps back to NO_SUCH_TOPIC (9000), not MISSING_TOPIC.
        mapException(NO_SUCH_TOPIC, NoSuchTopicException::new);
        mapException(ErrorReason.HANDLER_CONFLICT, HandlerConflictException::new);
        mapException(NOT_A_TIMESERIES_TOPIC, IncompatibleTopicException::new);
        // Same pattern: IncompatibleTopicException maps back to INCOMPATIBLE_UPDATE (500), since
        // that registration overwrites NOT_A_TIMESERIES_TOPIC.
        mapException(INCOMPATIBLE_UPDATE, IncompatibleTopicException::new);
        mapException(UPDATE_FAILED, UpdateFailedException::new);
        mapException(NO_SUCH_EVENT, TimeSeries.NoSuchEventException::new);
        mapException(ErrorReason.NO_SUCH_SESSION, NoSuchSessionException::new);
        mapException(ErrorReason.UNHANDLED_MESSAGE, UnhandledMessageException::new);
        mapException(ErrorReason.INCOMPATIBLE_DATATYPE, IncompatibleDatatypeException::new);
        mapException(REJECTED_REQUEST, RejectedRequestException::new);
        // A request time-out is reported as the JDK CancellationException, and any
        // CancellationException is reported back as REQUEST_TIME_OUT.
        mapException(ErrorReason.REQUEST_TIME_OUT, CancellationException::new);
        mapException(ErrorReason.CLUSTER_ROUTING, ClusterRoutingException::new);
        mapException(ErrorReason.CLUSTER_REPARTITION, ClusterRepartitionException::new);
        mapException(TOPIC_EXISTS_MISMATCH, TopicControl.ExistingTopicException::new);
        mapException(TOPIC_PATH_INVALID, TopicControl.InvalidTopicPathException::new);
        mapException(TOPIC_SPECIFICATION_INVALID, TopicControl.InvalidTopicSpecificationException::new);
        mapException(TOPIC_LICENSE_LIMIT, TopicControl.TopicLicenseLimitException::new);
        mapException(INCOMPATIBLE_TOPIC_EXISTS, TopicControl.IncompatibleExistingTopicException::new);
        mapException(UNEXPECTED_TOPIC_ADD_FAILURE, TopicControl.AddTopicException::new);
        mapException(UNSATISFIED_CONSTRAINT, UnsatisfiedConstraintException::new);
        mapException(ErrorReason.INCOMPATIBLE_STATE, IncompatibleTopicStateException::new);
        mapException(INVALID_UPDATE_STREAM, InvalidUpdateStreamException::new);
        mapException(INVALID_JSON_PATCH, TopicUpdate.InvalidPatchException::new);
        mapException(APPLY_PATCH_FAIL, TopicUpdate.FailedPatchException::new);
        mapException(REMOTE_SERVER_EXISTS, RemoteServers.RemoteServerExistsException::new);

        // These entries go only into the exception-to-reason map, so these classes can be turned
        // into reasons, while this block registers no constructor for their codes.
        EXCEPTION_TO_CODE.put(SessionClosedException.class, ErrorReason.SESSION_CLOSED);
        EXCEPTION_TO_CODE.put(UnsupportedServiceRequestException.class, ErrorReason.UNSUPPORTED);
        EXCEPTION_TO_CODE.put(RegisteredHandlerException.class, ErrorReason.CALLBACK_EXCEPTION);
    }

    /**
     * Constructor
     *
     * @param errorReason ErrorReason with which to create the exception
     */
    public ErrorReasonException(ErrorReason errorReason) {
        // The message is the reason's toString() form; the private constructor below lets
        // toApiException supply a different description.
        this(errorReason, errorReason.toString());
    }

    private ErrorReasonException(ErrorReason errorReason, String description) {
        super(description);
        this.reason = errorReason;
    }

    /**
     * Obtain the error reason for this exception
     *
     * @return ErrorReason
     */
    public ErrorReason getErrorReason() {
        return reason;
    }

    /**
     * Anything other than an ErrorReasonException, null included, is returned as given. For a
     * wrapped reason with code 9000, the lookup finds NoSuchTopicException and builds it with the
     * reason's description "No topic was found", not with this exception's message.
     */
    public static Throwable toApiException(Throwable t) {
        if (t instanceof ErrorReasonException) {
            ErrorReasonException r = (ErrorReasonException)t;
            Function<String, Exception> translation = CODE_TO_EXCEPTION.get(r.reason.getReasonCode());
            if (translation != null) {
                return translation.apply(r.reason.getDescription());
            } else {
                // No constructor is registered for this code, so the original exception is kept
                // inside a generic SessionException.
                return new SessionException(r);
            }
        }
        return t;
    }

    /**
     * Same lookup as above, but the caller's description becomes the message. For an unmapped
     * code, a new ErrorReasonException is built with that description so the SessionException
     * still carries it.
     */
    public static Exception toApiException(ErrorReason errorReason, String description) {
        Function<String, Exception> translation = CODE_TO_EXCEPTION.get(errorReason.getReasonCode());
        if (translation != null) {
            return translation.apply(description);
        } else {
            return new SessionException(new ErrorReasonException(errorReason, description));
        }
    }

    /**
     * Convert an exception thrown by a service into an ErrorReason
     *
     * @param t Throwable
     * @return ErrorReason
     */
    public static ErrorReason serviceExceptionToErrorReason(Throwable t) {
        // On the service path a closed session becomes NO_SUCH_SESSION; the local path would
        // instead give SESSION_CLOSED from the reverse map.
        if (t instanceof SessionClosedException) {
            return ErrorReason.NO_SUCH_SESSION;
        }
        else {
            return localExceptionToErrorReason(t);
        }
    }

    /**
     * Convert an exception thrown by a local service into an ErrorReason
     *
     * @param t Throwable
     * @return ErrorReason
     */
    public static ErrorReason localExceptionToErrorReason(Throwable t) {
        // An ErrorReasonException already holds its reason, which is returned without consulting
        // the map.
        if (t instanceof ErrorReasonException) {
            return ((ErrorReasonException)t).getErrorReason();
        }
        // Any class with no exact entry, such as a plain IllegalStateException, yields
        // COMMUNICATION_FAILURE. A null argument reaches getClass() and throws
        // NullPointerException.
        return EXCEPTION_TO_CODE.getOrDefault(t.getClass(), ErrorReason.COMMUNICATION_FAILURE);
    }

}
