/*
 * Writes and reads a security configuration as three fields in a fixed order: anonymous-session
 * roles, named-session roles, then the role list. The role list is encoded by a role serialiser
 * chosen by the subclass. Reading consumes the same order and passes an empty set as the fourth
 * constructor argument, because this layout carries no fourth field.
 */
package com.dortaria.diffusion.security.common;

import com.dortaria.diffusion.client.features.control.clients.SecurityControl;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Common serialiser implementation for {@link SecurityControl.SecurityConfiguration}.
 */
@Immutable
abstract class AbstractSecurityConfigurationSerialiser
    extends AbstractSerialiser<SecurityControl.SecurityConfiguration> {

    /**
     * Encodes each role; the subclasses differ only in which protocol variant they supply here.
     */
    private final RoleSerialiser theRoleSerialiser;

    AbstractSecurityConfigurationSerialiser(RoleSerialiser roleSerialiser) {
        this.theRoleSerialiser = roleSerialiser;
    }

    @Override
    public final void write(OutputStream out, SecurityControl.SecurityConfiguration value) throws IOException {
        writeStrings(out, value.getRolesForAnonymousSessions());
        writeStrings(out, value.getRolesForNamedSessions());
        writeCollection(out, theRoleSerialiser, value.getRoles());

    }

    @Override
    protected final SecurityControl.SecurityConfiguration readUnchecked(InputStream in) throws IOException {
        // Java evaluates arguments left to right, so the stream is read in the order write
        // produced it. Swapping the first two arguments would swap the anonymous and named role
        // sets.
        return new SecurityConfigurationImpl(ImmutableSet.from(readStrings(in)),
            ImmutableSet.from(readStrings(in)),
            readList(in, theRoleSerialiser),
            ImmutableSet.empty());
    }
}
