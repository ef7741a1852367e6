/*
 * Writes a session filter and a topic selector expression as two strings in a row and reads them
 * back in the same order.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link Serialiser} for {@link SessionFilterAndTopicSelector}.
 *
 */
@CommandSerialiser(spec = "filter-and-selector", valueType = SessionFilterAndTopicSelector.class)
@Immutable
public final class SessionFilterAndTopicSelectorSerialiser
    extends AbstractSerialiser<SessionFilterAndTopicSelector> {

    @Override
    protected SessionFilterAndTopicSelector readUnchecked(InputStream in) throws IOException {
        // The filter is read first because write emits it first; swapping the two reads would
        // exchange the values.
        String sessionFilter = EncodedDataCodec.readString(in);
        String selectorExpression = EncodedDataCodec.readString(in);
        return new SessionFilterAndTopicSelector(sessionFilter, selectorExpression);
    }

    @Override
    public void write(OutputStream out, SessionFilterAndTopicSelector request)
        throws IOException {
        // The write order, filter then selector, must stay in step with readUnchecked.
        EncodedDataCodec.writeString(out, request.getSessionFilter());
        EncodedDataCodec.writeString(out, request.getSelectorExpression());
    }
}
