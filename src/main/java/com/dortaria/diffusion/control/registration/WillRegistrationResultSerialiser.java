/*
 * Writes each WillRegistrationResult as one byte and reads it back through a shared table that
 * binds byte codes to the three enum constants. Both directions use the same converter, so a value
 * round-trips unchanged.
 */
package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for WillRegistrationResult.
 */
@Immutable
@CommandSerialiser(spec = "will-registration-result", valueType = WillRegistrationResult.class)
public final class WillRegistrationResultSerialiser extends
                                                       AbstractSerialiser<WillRegistrationResult> {

    /**
     * Codes are bound explicitly: 0 is SUCCESS, 1 is a group conflict and 2 is a topic-tree
     * conflict. The wire value therefore comes from this table, not from the order of the enum
     * constants.
     */
    private static final EnumConverter<WillRegistrationResult> CONVERTER =
        new EnumConverter.Builder<WillRegistrationResult>(WillRegistrationResult.class)
        .bimap((byte) 0, WillRegistrationResult.SUCCESS)
        .bimap((byte) 1, WillRegistrationResult.GROUP_CONFLICT_WITH_EXISTING_REGISTRATION)
        .bimap((byte) 2, WillRegistrationResult.TOPIC_TREE_CONFLICT_WITH_EXISTING_REGISTRATION)
            .build();

    @Override
    public void write(OutputStream out, WillRegistrationResult value) throws IOException {
        // The whole result is this single byte; for example,
        // TOPIC_TREE_CONFLICT_WITH_EXISTING_REGISTRATION is written as 2.
        EncodedDataCodec.writeByte(out, CONVERTER.toByte(value));
    }

    @Override
    protected WillRegistrationResult readUnchecked(InputStream in) throws IOException {
        // Reads exactly one byte and maps it back through the same table.
        return CONVERTER.fromByte(EncodedDataCodec.readByte(in));
    }

}
