/*
 * Encodes and decodes a single gateway status item. The fields are written in this order: a level
 * byte, a timestamp as a 64-bit count of epoch milliseconds, the title, then the description.
 * Reading follows the same order.
 */
package com.dortaria.diffusion.command.commands.gateway.status;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Instant;

import net.jcip.annotations.Immutable;

/**
 * {@link com.dortaria.diffusion.io.serialisation.Serialiser} for
 * {@link Gateway.StatusItem}s.
 */
@Immutable
public final class GatewayStatusItemSerialiser extends AbstractSerialiser<Gateway.StatusItem> {

    /**
     * Fixed byte codes on the wire: GREEN is 0, AMBER is 1 and RED is 2. Changing a code changes
     * how already-encoded items decode.
     */
    private static final EnumConverter<Gateway.StatusItem.Level> LEVEL_CONVERTER =
        new EnumConverter.Builder<>(Gateway.StatusItem.Level.class)
            .bimap((byte) 0, Gateway.StatusItem.Level.GREEN)
            .bimap((byte) 1, Gateway.StatusItem.Level.AMBER)
            .bimap((byte) 2, Gateway.StatusItem.Level.RED)
            .build();

    @Override
    protected Gateway.StatusItem readUnchecked(InputStream in) throws IOException {
        // Arguments are evaluated left to right, which matches the write order. The timestamp only
        // survives to the millisecond: an Instant of 1.0000005 seconds is written as 1000 ms and
        // reads back as exactly 1 second.
        return new GatewayStatusItem(LEVEL_CONVERTER.fromByte(EncodedDataCodec.readByte(in)),
            Instant.ofEpochMilli(EncodedDataCodec.readInt64(in)),
            EncodedDataCodec.readString(in),
            EncodedDataCodec.readString(in));
    }

    @Override
    public void write(OutputStream out, Gateway.StatusItem value) throws IOException {
        EncodedDataCodec.writeByte(out, LEVEL_CONVERTER.toByte(value.getLevel()));
        // toEpochMilli drops any precision finer than a millisecond.
        EncodedDataCodec.writeInt64(out, value.getTimestamp().toEpochMilli());
        EncodedDataCodec.writeString(out, value.getTitle());
        EncodedDataCodec.writeString(out, value.getDescription());
    }
}
