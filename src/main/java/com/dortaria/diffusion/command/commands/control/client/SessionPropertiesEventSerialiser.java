/*
 * Converts session properties events to and from bytes. Each record is an optional conversation
 * ID, then the session ID, then a type byte (0 open, 1 update, 2 close), then that type's own
 * fields. A close carries a reason byte and the old properties, an open carries the new
 * properties, and an update carries an update type byte with the old and new properties. Writer
 * and reader must be built with the same choice of conversation ID serialiser, because nothing in
 * the stream marks whether the ID is present. A subclass can change only how an update's two maps
 * are written and read back.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.features.control.clients.ClientControl.CloseReason;
import com.dortaria.diffusion.client.features.control.clients.ClientControl.SessionPropertiesListener.EventType;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for SessionPropertiesEvent type
 */
@Immutable
@CommandSerialiser(
    spec = "session-properties-event",
    valueType = SessionPropertiesEvent.class)
public class SessionPropertiesEventSerialiser extends AbstractSerialiser<SessionPropertiesEvent> {
    /**
     * Fixed byte codes for close reasons; both ends must share this table, so an existing code
     * must keep its number.
     */
    static final EnumConverter<CloseReason> CLOSE_REASON_CONVERTER =
        new EnumConverter.Builder<>(CloseReason.class)
            .bimap(0, CloseReason.CONNECTION_LOST)
            .bimap(1, CloseReason.IO_EXCEPTION)
            .bimap(2, CloseReason.CLIENT_UNRESPONSIVE)
            .bimap(3, CloseReason.MESSAGE_QUEUE_LIMIT_REACHED)
            .bimap(4, CloseReason.CLOSED_BY_CLIENT)
            .bimap(5, CloseReason.MESSAGE_TOO_LARGE)
            .bimap(6, CloseReason.INTERNAL_ERROR)
            .bimap(7, CloseReason.INVALID_INBOUND_MESSAGE)
            .bimap(8, CloseReason.ABORTED)
            .bimap(9, CloseReason.LOST_MESSAGES)
            .bimap(10, CloseReason.SERVER_CLOSING)
            .bimap(11, CloseReason.CLOSED_BY_CONTROLLER)
            .bimap(12, CloseReason.FAILED_OVER)
            .build();

    /**
     * Byte codes for the kind of update, written straight after the update type byte.
     */
    private static final EnumConverter<EventType> UPDATE_TYPE_CONVERTER =
        new EnumConverter.Builder<>(EventType.class)
            .bimap(0, EventType.UPDATED)
            .bimap(1, EventType.RECONNECTED)
            .bimap(2, EventType.FAILED_OVER)
            .bimap(3, EventType.DISCONNECTED)
            .build();

    private final Serialiser<InternalSessionId> theSessionIdSerialiser;
    /**
     * May be null; then no conversation ID is written or read, and events are read back with no
     * context.
     */
    private final Serialiser<ConversationId> theConversationIdSerialiser;

    /**
     * Constructor.
     *
     * @param sessionIdSerialiser SessionId serialiser.
     * @param conversationIdSerialiser ConversationId serialiser.
     */
    public SessionPropertiesEventSerialiser(
        SessionIdSerialiser sessionIdSerialiser,
        ConversationIdSerialiser conversationIdSerialiser) {
        theSessionIdSerialiser = sessionIdSerialiser;
        theConversationIdSerialiser = conversationIdSerialiser;
    }

    /**
     * Constructor without a ConversationId serialiser.
     *
     * @param sessionIdSerialiser SessionId serialiser
     */
    SessionPropertiesEventSerialiser(
        SessionIdSerialiser sessionIdSerialiser) {
        this(sessionIdSerialiser, null);
    }

    @Override
    public final void write(OutputStream out, SessionPropertiesEvent event) throws IOException {
        // The context goes first so that the reader can take it before the session ID.
        if (theConversationIdSerialiser != null) {
            theConversationIdSerialiser.write(out, event.getContext());
        }
        theSessionIdSerialiser.write(out, event.getSessionId());
        switch (event.getType()) {
        case CLOSE:
            EncodedDataCodec.writeByte(out, (byte) 2);
            // For a close, the reason comes before the properties; the properties held just before
            // closure are stored as the old properties.
            EncodedDataCodec.writeByte(out, CLOSE_REASON_CONVERTER.toByte(event.getCloseReason()));
            writeStringMap(out, event.getOldProperties());
            break;
        case OPEN:
            EncodedDataCodec.writeByte(out, (byte) 0);
            writeStringMap(out, event.getNewProperties());
            break;
        case UPDATE:
            EncodedDataCodec.writeByte(out, (byte) 1);
            EncodedDataCodec.writeByte(out, UPDATE_TYPE_CONVERTER.toByte(event.getUpdateType()));
            // An update writes its update type and then hands both maps to writeUpdateMaps, which
            // subclasses may override.
            writeUpdateMaps(out, event.getOldProperties(), event.getNewProperties());
            break;
        default:
            throw new IOException("Invalid event type");
        }
    }

    /**
     * Write the maps included in an UPDATE event.
     *
     * @param out The output stream to write to.
     * @param oldProperties The old properties.
     * @param newProperties The new properties.
     * @throws IOException if the write failed.
     */
    protected void writeUpdateMaps(OutputStream out, Map<String, String> oldProperties, Map<String, String> newProperties)
        throws IOException {

        // Old properties lose any null-valued entries before writing, while new properties are
        // written as given. Old comes first, and completeReadUpdateEvent reads the maps in the
        // same order.
        writeStringMap(out, removeNullValues(oldProperties));
        writeStringMap(out, newProperties);
    }
    /**
     * Returns the map itself when no value is null, so the common case copies nothing. At the
     * first null it builds a copy that holds only the non-null entries, so {a=1, b=null} becomes
     * {a=1}.
     */
    private Map<String, String> removeNullValues(Map<String, String> map) {
        for (final String value : map.values()) {
            if (value == null) {
                // Copy the map but exclude null values
                final Map<String, String> newMap = new HashMap<>(map.size());
                for (final Entry<String, String> entry : map.entrySet()) {
                    if (entry.getValue() != null) {
                        newMap.put(entry.getKey(), entry.getValue());
                    }
                }
                return newMap;
            }
        }
        return map;
    }

    @Override
    protected final SessionPropertiesEvent readUnchecked(InputStream in) throws IOException {
        // Mirrors write: the conversation ID is read only when its serialiser was supplied.
        final ConversationId conversationId = theConversationIdSerialiser != null
            ? theConversationIdSerialiser.read(in) : null;
        final InternalSessionId sessionId = theSessionIdSerialiser.read(in);
        final byte option = EncodedDataCodec.readByte(in);
        switch (option) {
        case 0:
            return SessionPropertiesEvent.createOpenEvent(
                conversationId,
                sessionId,
                readStringMap(in));
        // The update type byte is read here, before the maps, matching the order in which they
        // were written.
        case 1:
            return completeReadUpdateEvent(
                in,
                conversationId,
                sessionId,
                UPDATE_TYPE_CONVERTER.fromByte(EncodedDataCodec.readByte(in)));
        case 2:
            // Java evaluates arguments left to right, so the reason byte is read before the
            // properties map, as written.
            return SessionPropertiesEvent.createCloseEvent(
                conversationId,
                sessionId,
                CLOSE_REASON_CONVERTER.fromByte(EncodedDataCodec.readByte(in)),
                readStringMap(in));
        // Any type byte other than 0, 1 or 2 fails the read with an IOException.
        default:
            throw new IOException("Invalid option");
        }
    }

    /**
     * Complete the construction of an UPDATE event.
     *
     * @param in The input stream to read from.
     * @param conversationId The previously deserialised ConversationId.
     * @param sessionId The previously deserialised SessionId.
     * @param eventType The update event type.
     * @return A non-null SessionPropertiesEvent instance.
     * @throws IOException if the read failed.
     */
    protected SessionPropertiesEvent completeReadUpdateEvent(
        InputStream in,
        final ConversationId conversationId,
        final InternalSessionId sessionId,
        final EventType eventType) throws IOException {
        // Left-to-right argument evaluation makes the first readStringMap the old properties and
        // the second the new ones; swapping the two calls would swap the maps. As written by
        // writeUpdateMaps, the old properties carry no null values.
        return SessionPropertiesEvent.createUpdateEvent(
            conversationId,
            sessionId,
            eventType,
            readStringMap(in),
            readStringMap(in));
    }
}
