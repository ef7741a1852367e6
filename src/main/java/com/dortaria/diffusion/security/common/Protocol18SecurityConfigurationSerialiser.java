/*
 * Encodes a security configuration as four fields in a fixed order: anonymous-session roles,
 * named-session roles, the role list, and the isolated path strings. It uses the protocol 17 role
 * encoding and adds the isolated paths as a trailing field. Reading fills the fourth constructor
 * argument from that field, where the three-field layout passes an empty set.
 */
package com.dortaria.diffusion.security.common;

import com.dortaria.diffusion.client.features.control.clients.SecurityControl;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * {@link com.dortaria.diffusion.client.features.control.clients.
 * SecurityControl.SecurityConfiguration} serialiser for protocol version 18.
 *
 * <p>Includes the isolated paths.
 */
@Immutable
@CommandSerialiser(
    spec = "protocol18-security-configuration",
    valueType = SecurityControl.SecurityConfiguration.class)
public final class Protocol18SecurityConfigurationSerialiser
    extends AbstractSerialiser<SecurityControl.SecurityConfiguration> {

    /**
     * Uses the protocol 17 role encoding; only the trailing isolated paths set this layout apart
     * from the protocol 17 one.
     */
    private final RoleSerialiser theRoleSerialiser = RoleSerialiser.createProtocol17RoleSerialiser();

    @Override
    public void write(OutputStream out, SecurityControl.SecurityConfiguration value) throws IOException {
        writeStrings(out, value.getRolesForAnonymousSessions());
        writeStrings(out, value.getRolesForNamedSessions());
        writeCollection(out, theRoleSerialiser, value.getRoles());
        // Written last, so the first three fields keep the same layout as the protocol 17 security
        // configuration.
        writeStrings(out, value.getIsolatedPaths());
    }

    @Override
    protected SecurityControl.SecurityConfiguration readUnchecked(InputStream in) throws IOException {
        // Arguments are evaluated left to right, matching the write order, and the final read
        // supplies the isolated paths.
        return new SecurityConfigurationImpl(ImmutableSet.from(readStrings(in)),
            ImmutableSet.from(readStrings(in)),
            readList(in, theRoleSerialiser),
            ImmutableSet.from(readStrings(in)));
    }
}
