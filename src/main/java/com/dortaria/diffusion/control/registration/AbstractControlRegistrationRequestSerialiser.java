package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Abstract serialiser for all control and control related registration requests.
 *
 * @param <T> - the request type
 * @param <K> - the parameter type
 *
 */
@Immutable
abstract class AbstractControlRegistrationRequestSerialiser
    <T extends ControlRegistrationRequest<K>, K extends ControlRegistrationParameters>
    extends AbstractSerialiser<T> {
    /**
     * Writes and reads the parameters that precede the conversation ID on the wire.
     */
    private final Serialiser<K> keySerialiser;
    private final ConversationIdSerialiser conversationIDSerialiser;

    /**
     * Constructor.
     *
     * @param serialiser key serialiser
     * @param conversationIDSerialiser conversation ID serialiser
     */
    AbstractControlRegistrationRequestSerialiser(
        Serialiser<K> serialiser,
        ConversationIdSerialiser conversationIDSerialiser) {
        this.keySerialiser = serialiser;
        this.conversationIDSerialiser = conversationIDSerialiser;
    }

    /**
     * Order is parameters then conversation ID; readUnchecked reads them in the same order.
     */
    @Override
    public void write(OutputStream out, T value) throws IOException {

        keySerialiser.write(out, value.getParameters());
        conversationIDSerialiser.write(out, value.getConversationID());
    }

    @Override
    public final T readUnchecked(InputStream in) throws IOException {
        // Final read order matches write, so subclasses only build the request in completeRead.
        final K key = keySerialiser.read(in);
        final ConversationId cid = conversationIDSerialiser.read(in);

        // Nothing more is written by this class, so subclasses that add no fields must read
        // nothing here.
        return completeRead(in, key, cid);
    }

    /**
     * Read the remaining information e.g. sub-class specific.
     *
     * @param in input stream
     * @param key registration parameters
     * @param cid conversation ID
     * @return instance
     * @throws IOException on error reading from input stream
     */
    protected abstract T completeRead(
        InputStream in,
        K key,
        ConversationId cid) throws IOException;
}
