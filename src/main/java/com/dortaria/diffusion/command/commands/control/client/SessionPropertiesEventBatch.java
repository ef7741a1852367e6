/*
 * Groups session properties events into one immutable message that can also carry a conversation
 * ID context. The public constructors take a list or a single event and leave the context null.
 * The package-private constructor sets the context and wraps the list read-only, and that wrapped
 * list is what getEvents returns. Equality, hashing and the string form combine the inherited
 * context with the event list.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.commands.control.AbstractContextInjectable;
import com.dortaria.diffusion.conversation.ConversationId;

import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * A batch of {@link SessionPropertiesEvent}s.
 */
@Immutable
public final class SessionPropertiesEventBatch extends AbstractContextInjectable {
    /**
     * Read-only list view of the events; element order is kept and counts for equality and
     * hashing.
     */
    private final List<SessionPropertiesEvent> events;

    /**
     * Constructor.
     *
     * @param events A List of SessionPropertiesEvent instances.
     */
    public SessionPropertiesEventBatch(List<SessionPropertiesEvent> events) {
        this(null, Collections.unmodifiableList(events));
    }

    /**
     * Constructor.
     *
     * @param event A single SessionPropertiesEvent instance.
     */
    public SessionPropertiesEventBatch(SessionPropertiesEvent event) {
        // A single event becomes a one-element list, so the field is a list in every case.
        this(null, Collections.singletonList(event));
    }

    /**
     * Constructor.
     *
     * @param conversationId The conversation ID context.
     * @param events A List of SessionPropertiesEvent instances.
     */
    SessionPropertiesEventBatch(ConversationId conversationId, List<SessionPropertiesEvent> events) {
        super(conversationId);
        this.events = Collections.unmodifiableList(events);
    }

    /**
     * @return The List of contained events.
     */
    public List<SessionPropertiesEvent> getEvents() {
        return events;
    }

    @Override
    public int hashCode() {
        // List hashing follows element order, so the same events in a different order usually give
        // a different hash.
        return 31 * super.hashCode() + events.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        else if (!super.equals(o)) {
            return false;
        }
        else {
            // The cast assumes super.equals has already returned false for any object that is not
            // of this class.
            final SessionPropertiesEventBatch other = (SessionPropertiesEventBatch) o;
            return events.equals(other.events);
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(100);
        sb.append(getClass().getSimpleName())
            .append(" batch of ")
            .append(events.size())
            .append(" events");
        // Only the event count is printed, not the events themselves; the context is added only
        // when getContextUnchecked returns one.
        final ConversationId cid = getContextUnchecked();
        if (cid != null) {
            sb.append(", cid=").append(cid);
        }
        return sb.toString();
    }
}
