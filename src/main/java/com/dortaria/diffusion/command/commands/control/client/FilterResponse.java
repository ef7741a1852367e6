package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import net.jcip.annotations.Immutable;

/**
 * Response to a filter request. Carries a cid that was sent with the request and a session id
 * that represents the session that sent the request. Additionally it carries either a
 * {@link MessagingResponse} or an {@link ErrorReason}.
 */
@Immutable
public class FilterResponse {
    private final ConversationId cid;
    private final InternalSessionId sessionId;
    private final MessagingResponse response;
    /**
     * The public constructors set exactly one of response and errorReason, leaving the other null.
     * The serialiser uses a null response to choose the error branch.
     */
    private final ErrorReason errorReason;

    /**
     * Creates a response to a filter request for a particular session.
     *
     * @param cid the context identifier of the request
     * which this response is to
     * @param sessionId the id of the session this response is to.
     * @param messagingResponse the response to the request
     */
    public FilterResponse(ConversationId cid, InternalSessionId sessionId, MessagingResponse messagingResponse) {
        this(cid, sessionId, messagingResponse, null);
    }

    /**
     * Creates a response to a filter request for a particular session.
     *
     * @param cid the context identifier of the request
     * which this response is to
     * @param sessionId the id of the session this response is to.
     * @param errorReason the error preventing the processing of the request
     */
    public FilterResponse(ConversationId cid, InternalSessionId sessionId, ErrorReason errorReason) {
        this(cid, sessionId, null, errorReason);
    }

    /**
     * The full constructor for {@code FilterResponse}.
     */
    private FilterResponse(ConversationId cid, InternalSessionId sessionId, MessagingResponse response, ErrorReason
        errorReason) {
        this.cid = cid;
        this.sessionId = sessionId;
        this.response = response;
        this.errorReason = errorReason;
    }

    /**
     * @return the context identifier of the request
     *         which this response is to
     */
    public ConversationId getContext() {
        return cid;
    }

    /**
     * @return the id of the session this response is to.
     */
    public InternalSessionId getSessionId() {
        return sessionId;
    }

    /**
     * @return the response to the request, or null if there was an error
     */
    public MessagingResponse getResponse() {
        return response;
    }

    /**
     * Returns a copy of this {@link FilterResponse}, but with a different cid.
     *
     * @param id the new FilterResponse context
     * @return the new FilterResponse, differing only in cid
     */
    public FilterResponse withContext(ConversationId id) {
        // Both optional fields pass through unchanged, so the copy keeps whichever of response or
        // error reason was set.
        return new FilterResponse(id, sessionId, response, errorReason);
    }

    /**
     * @return the error preventing the processing of the request, or null
     */
    public ErrorReason getErrorReason() {
        return errorReason;
    }

    @Override
    public int hashCode() {
        // cid and sessionId must be non-null. A null response or error reason is skipped rather
        // than mixed in. With only a response set, the result is (cid hash * 31 + session hash) *
        // 31 + response hash.
        int result = cid.hashCode();
        result = 31 * result + sessionId.hashCode();
        if (response != null) {
            result = 31 * result + response.hashCode();
        }
        if (errorReason != null) {
            result = 31 * result + errorReason.hashCode();
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof FilterResponse)) {
            return false;
        }

        final FilterResponse other = (FilterResponse) o;
        // cid and sessionId are compared directly and must be non-null. The two optional fields
        // use null-aware comparisons.
        return cid.equals(other.cid)
            && sessionId.equals(other.sessionId)
            && equalsMessagingResponse(other)
            && equalsErrorReason(other);
    }

    private boolean equalsMessagingResponse(FilterResponse other) {
        // Two null responses count as equal.
        if (response == null) {
            return other.response == null;
        } else {
            return response.equals(other.response);
        }
    }

    private boolean equalsErrorReason(FilterResponse other) {
        if (errorReason == null) {
            return other.errorReason == null;
        } else {
            return errorReason.equals(other.errorReason);
        }
    }

    @Override
    public String toString() {
        return String.format(
            "%s[%s, %s, %s, %s]",
            getClass().getSimpleName(), cid, sessionId, response, errorReason
        );
    }
}
