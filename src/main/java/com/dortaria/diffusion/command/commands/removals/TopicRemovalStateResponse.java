package com.dortaria.diffusion.command.commands.removals;

import net.jcip.annotations.Immutable;

/**
 * The response includes a flag whether a topic removal can complete and
 * the number of subscriptions to the topic.
 */
@Immutable
public final class TopicRemovalStateResponse {

    /**
     * An unsatisfied state with a subscription count of zero.
     */
    public static final TopicRemovalStateResponse UNSATISFIED = new TopicRemovalStateResponse(false, 0);

    /**
     * A state which represents the fact that there are no subscriptions remaining.
     */
    public static final TopicRemovalStateResponse SATISFIED_NO_SUBSCRIPTIONS = new TopicRemovalStateResponse(true, 0);

    /**
     * Both fields are final, so the shared constants above can be reused freely.
     */
    private final boolean isSatisfied;
    private final int theSubscriptionCount;

    /**
     * Constructor. Defaults to satisfied.
     */
    public TopicRemovalStateResponse(int subscriptionCount) {
        // A count given without a flag is taken as satisfied.
        this(true, subscriptionCount);
    }

    /**
     * Constructor.
     *
     * @param satisfied whether the removal can complete
     * @param subscriptionCount the number of subscriptions
     */
    public TopicRemovalStateResponse(boolean satisfied, int subscriptionCount) {
        isSatisfied = satisfied;
        theSubscriptionCount = subscriptionCount;
    }

    /**
     * @return {@code true} if the state of affairs is satisfied.
     */
    public boolean isSatisfied() {
        return isSatisfied;
    }

    /**
     * @return Number of subscriptions.
     */
    public int getSubscriptionCount() {
        return theSubscriptionCount;
    }

    @Override
    public int hashCode() {
        // Mixes the flag first and then the count, matching the field order that equals compares.
        final int prime = 31;
        int result = 1;
        result = prime * result + Boolean.hashCode(isSatisfied);
        result = prime * result + theSubscriptionCount;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Compares exact classes so equality stays symmetric.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final TopicRemovalStateResponse other = (TopicRemovalStateResponse) obj;
        return isSatisfied == other.isSatisfied
            && theSubscriptionCount == other.theSubscriptionCount;
    }

    @Override
    public String toString() {
        // Prints as "TopicRemovalStateResponse : true 3".
        return getClass().getSimpleName()
               + " : "
               + isSatisfied
               + ' '
               + theSubscriptionCount;
    }

}
