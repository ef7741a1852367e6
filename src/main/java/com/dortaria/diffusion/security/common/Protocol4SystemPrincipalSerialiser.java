/*
 * Encodes a system principal as its name followed by its assigned role strings, and reads them
 * back in that order into a new principal. Unlike the protocol 17 form, it has no locking
 * principal flag or field.
 */
package com.dortaria.diffusion.security.common;

import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * {@link SystemAuthenticationControl.SystemPrincipal} serialiser for protocol version 4.
 */
@Immutable
@CommandSerialiser(
    spec = "protocol4-system-principal",
    valueType = SystemAuthenticationControl.SystemPrincipal.class)
public final class Protocol4SystemPrincipalSerialiser
    extends AbstractSerialiser<SystemAuthenticationControl.SystemPrincipal> {

    @Override
    public void write(OutputStream out, SystemAuthenticationControl.SystemPrincipal value) throws IOException {
        EncodedDataCodec.writeString(out, value.getName());
        // Nothing is written after the roles, so any locking principal on the value is not
        // encoded.
        writeStrings(out, value.getAssignedRoles());
    }

    @Override
    protected SystemAuthenticationControl.SystemPrincipal readUnchecked(InputStream in) throws IOException {
        final String name = EncodedDataCodec.readString(in);
        final Set<String> roles = ImmutableSet.from(readStrings(in));
        // Passes only the name and roles, since the stream holds no lock information.
        return new SystemPrincipalImpl(name, roles);
    }
}
