/*
 * Immutable value carrying a topic id and whether that topic's removal state is satisfied, with
 * value-based equality so two events with the same id and flag compare equal and hash alike.
 */
package com.dortaria.diffusion.command.commands.removals;

import net.jcip.annotations.Immutable;

/**
 * This is sent when a topic removal state has changed.
 */
@Immutable
public final class TopicRemovalStateChangeEvent {
    private final int theTopicId;
    private final boolean isSatisfied;

    /**
     * Constructor.
     *
     * @param topicId the topic id
     * @param satisfied whether the removal state is satisfied
     */
    public TopicRemovalStateChangeEvent(int topicId, boolean satisfied) {
        theTopicId = topicId;
        isSatisfied = satisfied;
    }

    /**
     * @return the topicId
     */
    public int getTopicId() {
        return theTopicId;
    }

    /**
     * @return the isSatisfied
     */
    public boolean isSatisfied() {
        return isSatisfied;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Boolean.hashCode gives 1231 for true and 1237 for false, so for id 5 and true the result
        // is 31*(31+1231)+5 = 39127.
        result = prime * result + Boolean.hashCode(isSatisfied);
        result = prime * result + theTopicId;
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
        // The class is final, so this exact-class test accepts only other events of this type.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final TopicRemovalStateChangeEvent other = (TopicRemovalStateChangeEvent) obj;
        return theTopicId == other.theTopicId
            && isSatisfied == other.isSatisfied;
    }

    @Override
    public String toString() {
        // Renders as the simple class name, then id=flag, for example " : 5=true" after the name.
        return getClass().getSimpleName()
               + " : "
               + theTopicId
               + '='
               + isSatisfied;
    }
}
