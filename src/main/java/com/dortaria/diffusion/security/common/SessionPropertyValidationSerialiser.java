/*
 * Encodes a session property validation as a one-byte kind code followed by its payload, and
 * decodes it back. write picks the kind from the runtime interface of the value, and readUnchecked
 * reads the kind byte first to decide which payload follows, so both methods must keep the same
 * order of fields.
 */
package com.dortaria.diffusion.security.common;

import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl.SessionPropertyValidation;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl.SessionPropertyValidation.MatchesSessionPropertyValidation;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl.SessionPropertyValidation.ValuesSessionPropertyValidation;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * {@link SessionPropertyValidation} serialiser.
 * <p>
 * Writes a type byte, then the set of values or the regular expression.
 */
@Immutable
@CommandSerialiser(
    spec = "session-property-validation",
    valueType = SessionPropertyValidation.class)
public final class SessionPropertyValidationSerialiser
    extends AbstractSerialiser<SessionPropertyValidation> {

    /**
     * Maps VALUES to byte 0 and REGEX to byte 1; these codes go on the wire, so the writer and the
     * reader must use the same mapping.
     */
    private static final EnumConverter<SessionPropertyValidationImpl.Type> TYPE_CONVERTER =
        new EnumConverter.Builder<>(SessionPropertyValidationImpl.Type.class)
            .bimap(0, SessionPropertyValidationImpl.Type.VALUES)
            .bimap(1, SessionPropertyValidationImpl.Type.REGEX)
            .build();

    @Override
    public void write(OutputStream out, SessionPropertyValidation value) throws IOException {
        if (value instanceof ValuesSessionPropertyValidation) {
            EncodedDataCodec.writeByte(out, TYPE_CONVERTER.toByte(SessionPropertyValidationImpl.Type.VALUES));
            // For example, a values validation of {"a", "b"} is written as byte 0 followed by that
            // string collection as writeStrings encodes it.
            writeStrings(out, ((ValuesSessionPropertyValidation) value).getValues());
        }
        else {
            // Any value that is not a values validation is cast to the regex kind, so a value of
            // some other type fails with ClassCastException. A regex ".*" is written as byte 1
            // followed by the string.
            EncodedDataCodec.writeByte(out, TYPE_CONVERTER.toByte(SessionPropertyValidationImpl.Type.REGEX));
            EncodedDataCodec.writeString(out, ((MatchesSessionPropertyValidation) value).getRegex());
        }
    }

    @Override
    protected SessionPropertyValidation readUnchecked(InputStream in) throws IOException {
        // The kind byte must be consumed before the payload: byte 0 leads to a string collection,
        // and byte 1 leads to a single string read as the regular expression.
        switch (TYPE_CONVERTER.fromByte(EncodedDataCodec.readByte(in))) {
        case VALUES:
            return new ValuesSessionPropertyValidationImpl(ImmutableSet.from(readStrings(in)));
        case REGEX:
            return new MatchesSessionPropertyValidationImpl(EncodedDataCodec.readString(in));
        default:
            throw new IllegalStateException();
        }
    }
}
