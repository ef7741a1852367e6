/*
 * Encodes a system authentication configuration as four fields in a fixed order: principals, the
 * anonymous connection action as one byte, the anonymous-session role strings, and a map from
 * property name to session property validation. The principals go through the protocol 17
 * principal serialiser. Reading consumes the same sequence, so the map must stay last in both
 * directions. The caller injects both nested serialisers, and write and read share them.
 */
package com.dortaria.diffusion.security.common;

import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * {@link SystemAuthenticationControl.SystemAuthenticationConfiguration} serialiser for protocol version 18.
 */
@Immutable
@CommandSerialiser(
    spec = "protocol18-system-authentication-configuration",
    valueType = SystemAuthenticationControl.SystemAuthenticationConfiguration.class)
public final class Protocol18SystemAuthenticationConfigurationSerialiser
    extends AbstractSerialiser<SystemAuthenticationControl.SystemAuthenticationConfiguration> {

    /**
     * Byte codes for the anonymous action are the same as in the protocol 4 and 17 variants: 0 is
     * ALLOW, 1 is DENY, 2 is ABSTAIN. This keeps the action byte compatible across them.
     */
    private static final EnumConverter<SystemAuthenticationControl.AnonymousConnectionAction> ACTION_CONVERTER =
        new EnumConverter.Builder<>(SystemAuthenticationControl.AnonymousConnectionAction.class)
            .bimap(0, SystemAuthenticationControl.AnonymousConnectionAction.ALLOW)
            .bimap(1, SystemAuthenticationControl.AnonymousConnectionAction.DENY)
            .bimap(2, SystemAuthenticationControl.AnonymousConnectionAction.ABSTAIN)
            .build();

    private final Protocol17SystemPrincipalSerialiser principalSerialiser;
    /**
     * Encodes each validation value in the map of trusted client proposed properties.
     */
    private final SessionPropertyValidationSerialiser propertyValidationSerialiser;

    /**
     * Constructor.
     *
     * @param principalSerialiser the {@link SystemAuthenticationControl.SystemPrincipal} serialiser to use
     * @param propertyValidationSerialiser the {@link SessionPropertyValidationImpl} serialiser to use
     */
    public Protocol18SystemAuthenticationConfigurationSerialiser(
        Protocol17SystemPrincipalSerialiser principalSerialiser,
        SessionPropertyValidationSerialiser propertyValidationSerialiser) {
        this.principalSerialiser = principalSerialiser;
        this.propertyValidationSerialiser = propertyValidationSerialiser;
    }

    @Override
    public void write(
            OutputStream out,
            SystemAuthenticationControl.SystemAuthenticationConfiguration value) throws IOException {
        writeCollection(out, principalSerialiser, value.getPrincipals());
        EncodedDataCodec.writeByte(out, ACTION_CONVERTER.toByte(value.getAnonymousAction()));
        writeStrings(out, value.getRolesForAnonymousSessions());
        // Each key is written with EncodedDataCodec.writeString and each value with the validation
        // serialiser. The read side must pair the matching string reader with the same serialiser.
        writeMap(out,
            EncodedDataCodec::writeString,
            propertyValidationSerialiser,
            value.getTrustedClientProposedProperties());
    }

    @Override
    protected SystemAuthenticationControl.SystemAuthenticationConfiguration readUnchecked(
            InputStream in) throws IOException {

        // Principals are read first, in the protocol 17 format, which includes the optional
        // locking principal.
        final List<SystemAuthenticationControl.SystemPrincipal> principals = readList(in, principalSerialiser);
        final SystemAuthenticationControl.AnonymousConnectionAction action =
                ACTION_CONVERTER.fromByte(EncodedDataCodec.readByte(in));
        final Set<String> roles =
                ImmutableSet.from(readStrings(in));
        // Decoded with the string reader and validation serialiser that match the writeMap call,
        // so keys and values come back as they were written.
        final Map<String, SystemAuthenticationControl.SessionPropertyValidation> properties =
            readMap(in, EncodedDataCodec::readString, propertyValidationSerialiser);

        // Unlike the protocol 4 and 17 readers, this passes the property validations as a fourth
        // argument.
        return new SystemAuthenticationConfigurationImpl(
                principals,
                action,
                roles,
                properties);
    }
}
