/*
 * Encodes an authenticated principal as its name string followed by a collection of role strings,
 * and decodes them in the same order. Reading rebuilds an AuthenticatedPrincipalImpl whose roles
 * are the decoded list turned into an immutable set. Duplicate role strings on the wire therefore
 * collapse into a single entry.
 */
package com.dortaria.diffusion.server.security.authorisation.model;

import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link AuthenticatedPrincipalImpl}.
 *
 */
@Immutable
@CommandSerialiser(spec = "authenticated-principal", valueType = AuthenticatedPrincipal.class)
public final class AuthenticatedPrincipalSerialiser extends AbstractSerialiser<AuthenticatedPrincipal> {

    /**
     * Constructor.
     */
    public AuthenticatedPrincipalSerialiser() {
    }

    @Override
    public void write(OutputStream out, AuthenticatedPrincipal value) throws IOException {
        // The principal name goes first; readUnchecked reads the string before the role list,
        // relying on this order.
        EncodedDataCodec.writeString(out, value.getPrincipal());
        writeCollection(out, EncodedDataCodec::writeString, value.getAssignedRoles());
    }

    @Override
    protected AuthenticatedPrincipal readUnchecked(InputStream in) throws IOException {
        final String principal = EncodedDataCodec.readString(in);
        final List<String> roles = readList(in, EncodedDataCodec::readString);
        // write accepts any AuthenticatedPrincipal, but reading always produces an
        // AuthenticatedPrincipalImpl.
        return new AuthenticatedPrincipalImpl(principal, ImmutableSet.from(roles));
    }
}
