package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.features.control.clients.ClientControl.CloseReason;
import com.dortaria.diffusion.client.features.control.clients.ClientControl.SessionPropertiesListener.EventType;
import com.dortaria.diffusion.command.commands.control.AbstractContextInjectable;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * An event relating to session properties.
 */
@Immutable
public final class SessionPropertiesEvent extends AbstractContextInjectable {
    /**
     * Represents the type of event.
     */
    public enum Type {
        /**
         * Open.
         */
        OPEN,

        /**
         * Update.
         */
        UPDATE,

        /**
         * Close.
         */
        CLOSE
    }

    /**
     * Identifies the session the event is about; hashCode, equals and toString assume it is never
     * null.
     */
    private final InternalSessionId theSessionId;

    private final Type theEventType;
    /**
     * Set only for UPDATE events; OPEN and CLOSE events hold null here.
     */
    private final EventType theUpdateType;

    /**
     * Which map is set depends on the type. OPEN fills only the new map, CLOSE only the old one,
     * UPDATE both; the unused map is null.
     */
    private final Map<String, String> theOldProperties;
    private final Map<String, String> theNewProperties;

    /**
     * Only CLOSE events carry a close reason; other types hold null.
     */
    private final CloseReason theCloseReason;

    /**
     * Constructs an SessionPropertiesEvent instance for a session
     * open event.
     *
     * @param sessionId The session ID.
     * @param properties The properties for the opened session.
     * @return A new {@link SessionPropertiesEvent} instance.
     */
    public static SessionPropertiesEvent createOpenEvent(
        InternalSessionId sessionId,
        Map<String, String> properties) {
        // Public factories attach no conversation context; the package-private overloads let the
        // serialiser restore one read from the stream.
        return createOpenEvent(null, sessionId, properties);
    }

    /**
     * Constructs an SessionPropertiesEvent instance for a session
     * open event.
     *
     * @param cid The conversation ID context.
     * @param sessionId The session ID.
     * @param properties The properties for the opened session.
     * @return A new {@link SessionPropertiesEvent} instance.
     */
    static SessionPropertiesEvent createOpenEvent(
        ConversationId cid,
        InternalSessionId sessionId,
        Map<String, String> properties) {
        // The map is wrapped, not copied, so later changes made by the caller show through. A null
        // map throws NullPointerException here.
        return new SessionPropertiesEvent(
            cid,
            Type.OPEN,
            null,
            sessionId,
            null,
            Collections.unmodifiableMap(properties),
            null);
    }

    /**
     * Constructs an SessionPropertiesEvent instance for a session
     * update event.
     *
     * @param sessionId The session ID.
     * @param updateType The type of update event.
     * @param oldProperties The old properties for the session.
     * @param newProperties The new properties for the session.
     * @return A new {@link SessionPropertiesEvent} instance.
     */
    public static SessionPropertiesEvent createUpdateEvent(
        InternalSessionId sessionId,
        EventType updateType,
        Map<String, String> oldProperties,
        Map<String, String> newProperties) {
        return createUpdateEvent(
            null,
            sessionId,
            updateType,
            oldProperties,
            newProperties);
    }

    /**
     * Constructs an SessionPropertiesEvent instance for a session
     * update event.
     *
     * @param cid The conversation ID context.
     * @param sessionId The session ID.
     * @param updateType The type of update event.
     * @param oldProperties The old properties for the session.
     * @param newProperties The new properties for the session.
     * @return A new {@link SessionPropertiesEvent} instance.
     */
    static SessionPropertiesEvent createUpdateEvent(
        ConversationId cid,
        InternalSessionId sessionId,
        EventType updateType,
        Map<String, String> oldProperties,
        Map<String, String> newProperties) {
        // Both maps must be non-null, since each is wrapped as in the open case.
        return new SessionPropertiesEvent(
            cid,
            Type.UPDATE,
            updateType,
            sessionId,
            Collections.unmodifiableMap(oldProperties),
            Collections.unmodifiableMap(newProperties),
            null);
    }

    /**
     * Constructs an SessionPropertiesEvent instance for a session
     * close event.
     *
     * @param sessionId The session ID.
     * @param closeReason The reason for closure.
     * @param properties The properties for the session immediately prior to closure.
     * @return A new {@link SessionPropertiesEvent} instance.
     */
    public static SessionPropertiesEvent createCloseEvent(
        InternalSessionId sessionId,
        CloseReason closeReason,
        Map<String, String> properties) {
        return createCloseEvent(
            null,
            sessionId,
            closeReason,
            properties);
    }

    /**
     * Constructs an SessionPropertiesEvent instance for a session
     * close event.
     *
     * @param cid The conversation ID context.
     * @param sessionId The session ID.
     * @param closeReason The reason for closure.
     * @param properties The properties for the session immediately prior to closure.
     * @return A new {@link SessionPropertiesEvent} instance.
     */
    static SessionPropertiesEvent createCloseEvent(
        ConversationId cid,
        InternalSessionId sessionId,
        CloseReason closeReason,
        Map<String, String> properties) {
        // The properties held just before closure go into the old map and the new map stays null;
        // the serialiser writes getOldProperties for CLOSE.
        return new SessionPropertiesEvent(
            cid,
            Type.CLOSE,
            null,
            sessionId,
            Collections.unmodifiableMap(properties),
            null,
            closeReason);
    }

    /**
     * Fields are stored as given; each factory decides which optional ones stay null.
     */
    private SessionPropertiesEvent(
        ConversationId conversationId,
        Type type,
        EventType updateType,
        InternalSessionId sessionId,
        Map<String, String> oldProperties,
        Map<String, String> newProperties,
        CloseReason closeReason) {
        super(conversationId);
        theEventType = type;
        theUpdateType = updateType;
        theSessionId = sessionId;
        theOldProperties = oldProperties;
        theNewProperties = newProperties;
        theCloseReason = closeReason;
    }

    /**
     * @return the Type of event.
     */
    public Type getType() {
        return theEventType;
    }

    /**
     * @return the specific update type
     */
    public EventType getUpdateType() {
        return theUpdateType;
    }

    /**
     * @return the ID of the affected session.
     */
    public InternalSessionId getSessionId() {
        return theSessionId;
    }

    /**
     * @return the affected session's old properties.
     * Note that this value can be {@code null} for events
     * of type {@link SessionPropertiesEvent.Type}.
     * See {@link SessionPropertiesEvent.Type}
     * {@link #getType()}
     */
    public Map<String, String> getOldProperties() {
        return theOldProperties;
    }

    /**
     * @return the affected session's new properties.
     * Note that this value can be {@code null} for events
     * of type {@link SessionPropertiesEvent.Type}.
     * See {@link SessionPropertiesEvent.Type}
     * {@link #getType()}
     */
    public Map<String, String> getNewProperties() {
        return theNewProperties;
    }

    /**
     * @return the reason for closure.
     * Use of this property is only valid for
     * events of type {@link SessionPropertiesEvent.Type#CLOSE}.
     * See {@link SessionPropertiesEvent.Type}
     * {@link #getType()}
     */
    public CloseReason getCloseReason() {
        return theCloseReason;
    }

    @Override
    public int hashCode() {
        // Null optional fields are skipped rather than folded in as 0. Type and session ID must be
        // non-null, or this throws NullPointerException.
        int result = super.hashCode();
        result = 31 * result + theEventType.hashCode();
        result = 31 * result + theSessionId.hashCode();
        if (theOldProperties != null) {
            result = 31 * result + theOldProperties.hashCode();
        }
        if (theNewProperties != null) {
            result = 31 * result + theNewProperties.hashCode();
        }
        if (theCloseReason != null) {
            result = 31 * result + theCloseReason.hashCode();
        }
        if (theUpdateType != null) {
            result = 31 * result + theUpdateType.hashCode();
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }

        // The cast assumes super.equals returned false for anything that is not a
        // SessionPropertiesEvent.
        final SessionPropertiesEvent other = (SessionPropertiesEvent) obj;
        return theEventType == other.theEventType
            && theSessionId.equals(other.theSessionId)
            && Objects.equals(theOldProperties, other.theOldProperties)
            && Objects.equals(theNewProperties, other.theNewProperties)
            && Objects.equals(theCloseReason, other.theCloseReason)
            && Objects.equals(theUpdateType, other.theUpdateType);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(200);
        sb.append(getClass().getSimpleName())
            .append(':')
            .append(theEventType)
            .append('(')
            .append(theSessionId)
            .append(',');
        // Only the fields that matter for the type are printed. A null type would throw
        // NullPointerException at this switch.
        switch (theEventType) {
        case OPEN:
            sb.append(theNewProperties);
            break;
        case UPDATE:
            sb.append(theUpdateType)
                .append(',')
                .append(theOldProperties)
                .append(',')
                .append(theNewProperties);
            break;
        case CLOSE:
            sb.append(theOldProperties)
                .append(',')
                .append(theCloseReason);
            break;
        default:
            // Do nothing, invalid type.
        }
        // The conversation ID is appended only when one is present.
        final ConversationId cid = getContextUnchecked();
        if (cid != null) {
            sb.append(',').append(cid);
        }
        sb.append(')');
        return sb.toString();
    }
}
