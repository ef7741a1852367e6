/*
 * Encodes a system principal as its name, then its assigned role strings, then an optional locking
 * principal. The lock is written as a boolean flag, followed by the lock name only when the flag
 * is true. Reading mirrors this and passes null when no lock was written.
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
 * {@link SystemAuthenticationControl.SystemPrincipal} serialiser for protocol version 17.
 */
@Immutable
@CommandSerialiser(
    spec = "protocol17-system-principal",
    valueType = SystemAuthenticationControl.SystemPrincipal.class)
public final class Protocol17SystemPrincipalSerialiser
    extends AbstractSerialiser<SystemAuthenticationControl.SystemPrincipal> {

    @Override
    public void write(
            OutputStream out, SystemAuthenticationControl.SystemPrincipal value) throws IOException {
        EncodedDataCodec.writeString(out, value.getName());
        writeStrings(out, value.getAssignedRoles());
        // The flag tells the reader whether another string follows. Without it the reader could
        // not tell a lock name from the start of the next value.
        final boolean hasLock = value.getLockingPrincipal().isPresent();
        EncodedDataCodec.writeBoolean(out, hasLock);
        if (hasLock) {
            EncodedDataCodec.writeString(out, value.getLockingPrincipal().get());
        }
    }

    @Override
    protected SystemAuthenticationControl.SystemPrincipal readUnchecked(InputStream in) throws IOException {
        final String name = EncodedDataCodec.readString(in);
        final Set<String> roles = ImmutableSet.from(readStrings(in));
        // Reads the lock name only when the flag is true, which keeps the stream aligned; a false
        // flag gives null.
        final String lockingPrincipal = EncodedDataCodec.readBoolean(in) ?
                EncodedDataCodec.readString(in) :
                null;
        return new SystemPrincipalImpl(name, roles, lockingPrincipal);
    }
}
