package com.dortaria.diffusion.conversation;

import java.util.concurrent.atomic.AtomicLong;

import net.jcip.annotations.ThreadSafe;

/**
 * Thread safe generator of {@link ConversationId}s.
 */
@ThreadSafe
public final class ConversationIdGenerator {

    private final AtomicLong next;

    /**
     * Creates a ConversationIdGenerator.
     */
    public  ConversationIdGenerator() {
        // Starting at 1 keeps the generator from ever issuing 0, the value of ONEWAY_CID.
        this(1);
    }

    /**
     * Package private constructor with an explicit first value.
     */
    ConversationIdGenerator(long seed) {
        next = new AtomicLong(seed);
    }

    /**
     * Get the next unallocated ConversationId.
     * @return the unallocated value.
     */
    public ConversationId create() {
        // A negative value means the counter has overflowed
        final long id = next.getAndIncrement();
        // After Long.MAX_VALUE is handed out, getAndIncrement wraps to Long.MIN_VALUE. Every later
        // call then sees a negative value and throws, since the counter keeps rising through the
        // negative range.
        if (id < 0) {
            throw new ConversationIdsExhausted(this);
        }
        return new ConversationId(id);
    }

    @Override
    public String toString() {
        final long nextId = next.get();
        if (nextId < 0) {
            return "ConversationIdGenerator (values exhausted)";
        } else {
            return "ConversationIdGenerator (next value: " + nextId + ")";
        }
    }
}
