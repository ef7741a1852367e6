/*
 * Encodes the old and new property maps of a session properties update as one list of per-key
 * entries, each tagged with a one-byte kind, and decodes that list back into two maps.
 * writeUpdateMaps and completeReadUpdateEvent override steps of the base serialiser's update path
 * and must agree on each entry's layout: the key, the tag, then one or two strings chosen by the
 * tag. The package-private constructor passes null for the conversation ID serialiser.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A Serialiser for {@link SessionPropertiesEvent} instances for protocol 16
 * and beyond (which operate differently to earlier version because of the extra detail
 * included in the {@link SessionPropertiesEvent} objects upon update)
 *
 */
public class Protocol16SessionPropertiesEventSerialiser extends SessionPropertiesEventSerialiser {

    /**
     * Tag for a key held in the old map with a null value and present in the new map; the entry
     * carries only the new value.
     */
    private static final byte NEW = 1;

    /**
     * Tag for a key with a non-null old value that is also in the new map; it carries the old
     * value and then the new one, and is written even when the two are equal.
     */
    private static final byte CHANGE = 2;

    /**
     * Tag for a key found only in the old map; the entry carries the old value.
     */
    private static final byte REMOVE = 3;

    /**
     * Tag for a key absent from the old map; the entry carries the new value, and on read it is
     * added to the new map only.
     */
    private static final byte SAME = 4;

    /**
     * @param sessionIdSerialiser used to serialise the {@link InternalSessionId} object
     * @param conversationIdSerialiser used to serialise the {@link ConversationId} object
     */
    public Protocol16SessionPropertiesEventSerialiser(SessionIdSerialiser sessionIdSerialiser,
        ConversationIdSerialiser conversationIdSerialiser) {
        super(sessionIdSerialiser, conversationIdSerialiser);
    }

    Protocol16SessionPropertiesEventSerialiser(SessionIdSerialiser sessionIdSerialiser) {
        super(sessionIdSerialiser, null);
    }

    @Override
    protected void writeUpdateMaps(
        OutputStream out,
        Map<String, String> oldProperties,
        Map<String, String> newProperties) throws IOException {

        // First we need to gather all of the properties that have been removed, so that we can
        // send the total number of entries (which includes removals)
        Set<String> removals = new HashSet<String>();
        // Removals are gathered first so the entry count can be written before any entry.
        for (Map.Entry<String, String> entry : oldProperties.entrySet()) {
            String key = entry.getKey();
            if (!newProperties.containsKey(key)) {
                removals.add(key);
            }
        }

        // Write total number of entries (changes, additions & removals)
        EncodedDataCodec.writeInt32(out, newProperties.size() + removals.size());

        // Removals go out before the other entries; their order follows HashSet iteration, which
        // the reader does not rely on because every entry names its own key.
        for (String key : removals) {
            EncodedDataCodec.writeString(out, key);
            EncodedDataCodec.writeByte(out, REMOVE);
            EncodedDataCodec.writeString(out, oldProperties.get(key));
        }

        // Example: old {a=1, b=2} and new {b=3, c=4} give a count of 2 + 1 = 3, written as a
        // REMOVE 1, then b CHANGE 2 3 and c SAME 4.
        for (Map.Entry<String, String> entry : newProperties.entrySet()) {
            String key = entry.getKey();
            String newValue = entry.getValue();
            EncodedDataCodec.writeString(out, key);
            // containsKey tells a key that is missing from a key mapped to null, and the null
            // mapping is what selects NEW.
            if (oldProperties.containsKey(key)) {
                String oldValue = oldProperties.get(key);
                if (oldValue == null) {
                    EncodedDataCodec.writeByte(out, NEW);
                    EncodedDataCodec.writeString(out, newValue);
                }
                else {
                    EncodedDataCodec.writeByte(out, CHANGE);
                    EncodedDataCodec.writeString(out, oldValue);
                    EncodedDataCodec.writeString(out, newValue);
                }

            }
            else {
                EncodedDataCodec.writeByte(out, SAME);
                EncodedDataCodec.writeString(out, newValue);
            }

        }
    }

    @Override
    protected SessionPropertiesEvent completeReadUpdateEvent(
        InputStream in,
        ConversationId conversationId,
        InternalSessionId sessionId,
        ClientControl.SessionPropertiesListener.EventType eventType) throws IOException {

        Map<String, String> oldProperties = new HashMap<>();
        Map<String, String> newProperties = new HashMap<>();

        // The count covers every entry of every tag, as written by writeUpdateMaps.
        int size = EncodedDataCodec.readInt32(in);
        for (int i = 0; i < size; i++) {
            String key = EncodedDataCodec.readString(in);
            byte type = EncodedDataCodec.readByte(in);
            switch (type) {
            case REMOVE:
                oldProperties.put(key, EncodedDataCodec.readString(in));
                break;
            case NEW:
                // A null is stored in the old map so the key is present there with a null value,
                // the same state that led the writer to pick NEW.
                oldProperties.put(key, null);
                newProperties.put(key, EncodedDataCodec.readString(in));
                break;
            case CHANGE:
                oldProperties.put(key, EncodedDataCodec.readString(in));
                newProperties.put(key, EncodedDataCodec.readString(in));
                break;
            case SAME:
                newProperties.put(key, EncodedDataCodec.readString(in));
                break;
            default:
                // An unknown tag ends the read, since the length of the bytes that follow is then
                // unknown.
                throw new IOException("Invalid update entry type : " + type);
            }
        }

        return SessionPropertiesEvent.createUpdateEvent(
            conversationId,
            sessionId,
            eventType,
            oldProperties,
            newProperties);
    }
}
