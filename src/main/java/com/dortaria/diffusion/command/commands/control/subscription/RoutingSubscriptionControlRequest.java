package com.dortaria.diffusion.command.commands.control.subscription;

import com.dortaria.diffusion.command.commands.control.AbstractContextInjectable;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import net.jcip.annotations.ThreadSafe;

/**
 * Represents a request to the control client to determine the topic that a new subscription will be routed to.
 *
 */
@ThreadSafe
public final class RoutingSubscriptionControlRequest extends AbstractContextInjectable {

    private final ConversationId callbackId;

    private final InternalSessionId sessionId;

    private final String topicPath;


    /**
     * Constructor.
     *
     * @param callbackId the callback id
     * @param sessionId the session id
     * @param topicPath the topic path
     */
    public RoutingSubscriptionControlRequest(
        ConversationId callbackId,
        InternalSessionId sessionId,
        String topicPath) {
        // This constructor passes a null context id.
        this(callbackId, sessionId, topicPath, null);
    }

    /**
     * Constructor.
     *
     * @param callbackId the callback id
     * @param sessionId the session id
     * @param topicPath the topic path
     * @param cid the context id
     */
    public RoutingSubscriptionControlRequest(
        ConversationId callbackId,
        InternalSessionId sessionId,
        String topicPath,
        ConversationId cid) {
        // The context id goes to the superclass. The callback id is kept here and is the one
        // copied into every response this request creates.
        super(cid);
        this.callbackId = callbackId;
        this.sessionId = sessionId;
        this.topicPath = topicPath;
    }

    public InternalSessionId getSessionId() {
        return sessionId;
    }

    public String getTopicPath() {
        return topicPath;
    }

    public ConversationId getCallbackId() {
        return callbackId;
    }

    /**
     * Creates a new response from this request indicating routing is deferred.
     *
     * @return response indicating routing is deferred
     */
    public RoutingSubscriptionResponse createDeferredResponse() {
        // Responses carry the callback id, not the context id, as their conversation id.
        return RoutingSubscriptionResponse.createDeferredResponse(callbackId);
    }

    /**
     * Creates a new response from this request indicating a successful routing has been determined.
     *
     * @param targetPath target to route the subscription to
     * @return response containing the supplied routing information
     */
    public RoutingSubscriptionResponse createRoutingResponse(String targetPath) {
        return RoutingSubscriptionResponse.createRoutingResponse(callbackId, targetPath);
    }

    @Override
    public int hashCode() {
        // Each field hash is weighted by 31 and summed, so field order does not change the result.
        // It covers the same fields as equals, and none of them may be null.
        return 31 * callbackId.hashCode()
            + 31 * sessionId.hashCode()
            + 31 * topicPath.hashCode()
            + 31 * super.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Requires the exact same class and superclass equality before this class's own fields are
        // compared.
        if (null == o || !getClass().equals(o.getClass()) || !super.equals(o)) {
            return false;
        }

        final RoutingSubscriptionControlRequest other = (RoutingSubscriptionControlRequest) o;
        return callbackId.equals(other.callbackId)
            && sessionId.equals(other.sessionId)
            && topicPath.equals(other.topicPath);
    }

    @Override
    public String toString() {
        return String.format(
            "%s[%s, %s, %s, %s]",
            getClass().getSimpleName(),
            sessionId,
            callbackId,
            topicPath,
            getContextUnchecked());
    }
}
