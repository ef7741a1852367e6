package com.dortaria.diffusion.conversation;

import net.jcip.annotations.Immutable;

/**
 * Wrapping the conversation id to help enforce type safety.
 * Conversation IDs are immutable wrappers for primitive long values.
 * Each ID identifies a single response handler within a conversation set.
 */
@Immutable
public final class ConversationId implements Comparable<ConversationId> {

    /**
     * Indicates there are no ConversationId objects for a one-way message.
     */
    public static final ConversationId ONEWAY_CID = new ConversationId(0L);

    /**
     * The unique identifier for the conversation.
     */
    private final long id;

    /**
     * Constructor.
     *
     * @param id the underlying identifier
     */
    public ConversationId(long id) {
        this.id = id;
    }

    /**
     * Return the underlying identifier for the conversation.
     *
     * @return an identifier for the conversation.
     */
    public long getId() {
        return id;
    }

    /**
     * Overrides Object.hashCode().
     */
    @Override
    public int hashCode() {
        // Folds the high 32 bits into the low 32 bits, the same result as Long.hashCode, so IDs
        // that differ only in their upper bits still hash apart.
        return (int) (id ^ (id >>> 32));
    }

    /**
     * Overrides Object.equals(Object). We do the classic class checks
     * and compare the long values.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing exact classes rather than using instanceof keeps equals symmetric, and the
        // class is final in any case.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final ConversationId other = (ConversationId) o;
        return id == other.id;
    }

    /**
     * Compares the long values.
     */
    @Override
    public int compareTo(final ConversationId o) {
        if (this == o) {
            return 0;
        }
        // Signed comparison, so a negative ID, possible through the public constructor or the
        // serialiser, sorts before ONEWAY_CID (0).
        return Long.compare(id, o.id);
    }

    /**
     * Overrides Object.toString().
     */
    @Override
    public String toString() {
        return String.format("<%d>", id);
    }

    /**
     * @return the string equivalent  of this conversation ID. This is protocol
     *         specific and should not be relied on.
     */
    @Deprecated
    public String getStringRepresentation() {
        return Long.toString(id);
    }

    /**
     * Attempt to parse the given string as a conversation ID.
     *
     * @param s a string that represents a conversation id.
     * @return the ID
     * @throws IllegalArgumentException if the input is not a properly formed
     *             ConversationID
     */
    @Deprecated
    public static ConversationId fromStringRepresentation(String s) {
        try {
            // Accepts any signed decimal long, including 0 and negatives. No range check is done
            // here.
            long id = Long.parseLong(s);
            return new ConversationId(id);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a ConversationID: " + s, e);
        }
    }
}
