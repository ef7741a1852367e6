/*
 * Encodes an AuthenticatorResponse as one type-code byte, followed by a string map only for ALLOW,
 * and decodes the same layout back. Decoded DENY and ABSTAIN results are the shared singleton
 * instances rather than new objects.
 */
package com.dortaria.diffusion.command.commands.control.authentication;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorResponse.TypeCode;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The serialiser for AuthenticatorResponses.
 */
@Immutable
@CommandSerialiser(
    spec = "authenticator-response",
    valueType = AuthenticatorResponse.class
)
public final class AuthenticatorResponseSerialiser extends AbstractSerialiser<AuthenticatorResponse> {

    /**
     * Fixes the wire byte for each code: DENY is 0, ABSTAIN is 1 and ALLOW is 2; bytes written
     * under one mapping would decode as a different code under another.
     */
    private static final EnumConverter<TypeCode> TYPE_CODE_CONVERTER = new EnumConverter.Builder<>(TypeCode.class)
            .bimap(0, TypeCode.DENY)
            .bimap(1, TypeCode.ABSTAIN)
            .bimap(2, TypeCode.ALLOW)
            .build();

    @Override
    public void write(OutputStream out, AuthenticatorResponse response) throws IOException {
        final TypeCode code = response.getType();
        EncodedDataCodec.writeByte(out, TYPE_CODE_CONVERTER.toByte(code));

        // Only ALLOW responses carry properties
        if (code == TypeCode.ALLOW) {
            writeStringMap(out, response.getProperties());
        }
    }

    @Override
    protected AuthenticatorResponse readUnchecked(InputStream in) throws IOException {
        final TypeCode code = TYPE_CODE_CONVERTER.fromByte(EncodedDataCodec.readByte(in));
        switch (code) {
            case ABSTAIN:
                return AuthenticatorResponse.ABSTAIN;
            case ALLOW:
                // The map is read only in this branch, matching write, so for DENY and ABSTAIN the
                // stream is left just after the type byte.
                return AuthenticatorResponse.allow(readStringMap(in));
            default:
                return AuthenticatorResponse.DENY;
        }
    }
}
