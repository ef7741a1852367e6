package com.dortaria.diffusion.command.commands.control.subscription;

import com.dortaria.diffusion.conversation.ConversationId;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Represents a response from the control client indicating the topic that a new subscription should be routed to.
 * When there is no topic path the routing is deferred. When the routing is not deferred then it is assumed the
 * subscription will be routed to the topic path returned in the response.
 *
 */
@Immutable
public final class RoutingSubscriptionResponse {

    private final ConversationId cid;

    /**
     * Null means routing is deferred. The constructor is private, and only createDeferredResponse
     * leaves this null.
     */
    private final String topicPath;


    private RoutingSubscriptionResponse(ConversationId cid, String topicPath) {
        this.cid = cid;
        this.topicPath = topicPath;
    }

    /**
     * Indicates whether the subscription is routed to a target topic or the routing is deferred.
     *
     * @return {@code true} if the subscription is routed to a target topic path; {@code false} if routing is deferred
     */
    public boolean isRouting() {
        // Deferral is decided by a null path alone. An empty path counts as routing here, although
        // the serialiser reads an empty path back as deferred.
        return topicPath != null;
    }

    /**
     * If routing is not deferred then this should be the topic path the subscription should be routed to.
     *
     * @return topic path
     */
    public String getTargetTopicPath() {
        return topicPath;
    }

    public ConversationId getConversationId() {
        return cid;
    }

    @Override
    public int hashCode() {
        return Objects.hash(cid, topicPath);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final RoutingSubscriptionResponse that = (RoutingSubscriptionResponse) o;
        // The path may be null, so it is compared null-safely. cid is never null, because both
        // factories reject a null cid.
        return cid.equals(that.cid) && (topicPath != null
            ? topicPath.equals(that.topicPath)
            : that.topicPath == null);
    }

    @Override
    public String toString() {
        return String.format(
            "%s[%s, %s]",
            getClass().getSimpleName(),
            cid,
            topicPath == null
                ? "deferred"
                : topicPath);
    }

    /**
     * Creates a new response containing the supplied routing information.
     *
     * @param cid conversation id
     * @param topicPath topic path
     * @return response containing the supplied routing information
     */
    public static RoutingSubscriptionResponse createRoutingResponse(ConversationId cid, String topicPath) {
        // Both values are checked for null, so a routing response always has a target path.
        return new RoutingSubscriptionResponse(Objects.requireNonNull(cid), Objects.requireNonNull(topicPath));
    }

    /**
     * Creates a new response indicating routing is deferred.
     *
     * @param cid conversation id
     * @return response indicating routing is deferred
     */
    public static RoutingSubscriptionResponse createDeferredResponse(ConversationId cid) {
        return new RoutingSubscriptionResponse(Objects.requireNonNull(cid), null);
    }

}
