/*
 * Encodes a system authentication configuration as principals, a one-byte anonymous action and the
 * anonymous-session role strings, in that order, and reading consumes the same order. The field
 * layout matches the protocol 17 variant. Principals here go through the protocol 4 principal
 * serialiser, which writes only the name and roles, so no locking principal survives a round trip.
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
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * {@link SystemAuthenticationControl.SystemAuthenticationConfiguration} serialiser for protocol version 4.
 */
@Immutable
@CommandSerialiser(
    spec = "protocol4-system-authentication-configuration",
    valueType = SystemAuthenticationControl.SystemAuthenticationConfiguration.class)
public final class Protocol4SystemAuthenticationConfigurationSerialiser
    extends AbstractSerialiser<SystemAuthenticationControl.SystemAuthenticationConfiguration> {

    /**
     * Same fixed codes as the later variants (0 is ALLOW, 1 is DENY, 2 is ABSTAIN), so the action
     * byte means the same thing across protocols.
     */
    private static final EnumConverter<SystemAuthenticationControl.AnonymousConnectionAction> ACTION_CONVERTER =
        new EnumConverter.Builder<>(SystemAuthenticationControl.AnonymousConnectionAction.class)
            .bimap(0, SystemAuthenticationControl.AnonymousConnectionAction.ALLOW)
            .bimap(1, SystemAuthenticationControl.AnonymousConnectionAction.DENY)
            .bimap(2, SystemAuthenticationControl.AnonymousConnectionAction.ABSTAIN)
            .build();

    /**
     * The parameter type makes principals use the protocol 4 encoding, which carries no lock
     * information.
     */
    private final Protocol4SystemPrincipalSerialiser principalSerialiser;

    /**
     * Constructor.
     *
     * @param principalSerialiser the {@link SystemAuthenticationControl.SystemPrincipal} serialiser to use
     */
    public Protocol4SystemAuthenticationConfigurationSerialiser(Protocol4SystemPrincipalSerialiser principalSerialiser) {
        this.principalSerialiser = principalSerialiser;
    }

    @Override
    public void write(OutputStream out, SystemAuthenticationControl.SystemAuthenticationConfiguration value) throws IOException {
        writeCollection(out, principalSerialiser, value.getPrincipals());
        // DENY, for example, is written as byte 1.
        EncodedDataCodec.writeByte(out, ACTION_CONVERTER.toByte(value.getAnonymousAction()));
        writeStrings(out, value.getRolesForAnonymousSessions());
    }

    @Override
    protected SystemAuthenticationControl.SystemAuthenticationConfiguration readUnchecked(InputStream in) throws IOException {

        // Principals are read first because write emits them first, using the same principal
        // serialiser.
        final List<SystemAuthenticationControl.SystemPrincipal> principals = readList(in, principalSerialiser);
        // Byte 0 maps back to ALLOW.
        final SystemAuthenticationControl.AnonymousConnectionAction action = ACTION_CONVERTER.fromByte(EncodedDataCodec.readByte(in));
        final Set<String> roles = ImmutableSet.from(readStrings(in));

        // Built without property validations, because this layout carries none.
        return new SystemAuthenticationConfigurationImpl(principals, action, roles);
    }
}
