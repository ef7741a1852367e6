/*
 * Writes a queue threshold event as a single byte and reads it back, using a fixed two-way table
 * between byte codes and enum constants.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link Serialiser} for {@link QueueEvent}s.
 *
 */
@Immutable
@CommandSerialiser(spec = "queue-event", valueType = QueueEvent.class)
public final class QueueEventSerialiser
        extends AbstractSerialiser<QueueEvent> {

    /**
     * The wire codes are set here rather than taken from declaration order, so reordering
     * QueueEvent leaves the encoding unchanged; changing a code here makes a peer that uses the
     * old table read a different event.
     */
    private static final EnumConverter<QueueEvent> CONVERTER =
        new EnumConverter.Builder<>(QueueEvent.class)
            .bimap((byte) 0x00, QueueEvent.LOWER_THRESHOLD_CROSSED)
            .bimap((byte) 0x01, QueueEvent.UPPER_THRESHOLD_CROSSED)
            .build();

    @Override
    public void write(OutputStream out, QueueEvent value)
        throws IOException {
        // Each event takes exactly one byte on the wire.
        EncodedDataCodec.writeByte(out, CONVERTER.toByte(value));
    }

    @Override
    public QueueEvent readUnchecked(InputStream in)
            throws IOException {
        // The byte is mapped back through the same table that write uses.
        return CONVERTER.fromByte(EncodedDataCodec.readByte(in));
    }
}
