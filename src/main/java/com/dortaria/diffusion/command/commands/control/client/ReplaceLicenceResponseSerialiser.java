/*
 * Encodes a licence replacement result as one byte using a fixed table of eleven codes, 0x00 to
 * 0x0a, and decodes it through the same table.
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
 * Implementation of {@link Serialiser} for {@link ReplaceLicenceResponse}s.
 *
 */
@CommandSerialiser(spec = "replace-licence-response", valueType = ReplaceLicenceResponse.class)
@Immutable
public final class ReplaceLicenceResponseSerialiser
        extends AbstractSerialiser<ReplaceLicenceResponse> {

    /**
     * Codes do not follow declaration order: LICENCE_FILE_MISSING, declared last, maps to 0x05,
     * and UNKNOWN_ERROR, declared fifth, maps to 0x06. Each of the eleven constants is listed
     * once, so a new constant needs an unused code added here before it can be written.
     */
    private static final EnumConverter<ReplaceLicenceResponse> CONVERTER =
            new EnumConverter.Builder<>(ReplaceLicenceResponse.class)
            .bimap((byte) 0x00, ReplaceLicenceResponse.LICENCE_REPLACEMEMT_SUCCESS)
            .bimap((byte) 0x01, ReplaceLicenceResponse.LICENCE_INVALID_FOR_VERSION)
            .bimap((byte) 0x02, ReplaceLicenceResponse.LICENCE_UNABLE_TO_LOOK_UP_ADDRESS)
            .bimap((byte) 0x03, ReplaceLicenceResponse.LICENCE_EXPIRED)
            .bimap((byte) 0x04, ReplaceLicenceResponse.FILE_DATE_INVALID)
            .bimap((byte) 0x05, ReplaceLicenceResponse.LICENCE_FILE_MISSING)
            .bimap((byte) 0x06, ReplaceLicenceResponse.UNKNOWN_ERROR)
            .bimap((byte) 0x07, ReplaceLicenceResponse.LICENCE_NOT_LICENSED_FOR_IP_ADDRESS)
            .bimap((byte) 0x08, ReplaceLicenceResponse.LICENCE_NOT_LICENSED_FOR_MAC_ADDRESS)
            .bimap((byte) 0x09, ReplaceLicenceResponse.LICENCE_FILE_INVALID)
            .bimap((byte) 0x0a, ReplaceLicenceResponse.INCOMPATIBLE_FEATURE_SET)
            .build();

    @Override
    public void write(OutputStream out, ReplaceLicenceResponse value)
        throws IOException {
        // The result is one byte taken from the table above.
        EncodedDataCodec.writeByte(out, CONVERTER.toByte(value));
    }

    @Override
    public ReplaceLicenceResponse readUnchecked(InputStream in)
            throws IOException {
        // The byte read is looked up in the same table to give the constant.
        return CONVERTER.fromByte(EncodedDataCodec.readByte(in));
    }
}
