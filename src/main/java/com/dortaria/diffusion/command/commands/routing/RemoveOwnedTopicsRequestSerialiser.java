/*
 * Encodes a remove-owned-topics request as the authenticated principal, written by an injected
 * principal serialiser, followed by the selector expression as a string. Reading consumes the same
 * two parts in the same order and builds a new request from them.
 */
package com.dortaria.diffusion.command.commands.routing;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipalSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * {@link RemoveOwnedTopicsRequest} {@link Serialiser}
 */
@Immutable
@CommandSerialiser(
    spec = "remove-owned-topics-request",
    valueType = RemoveOwnedTopicsRequest.class
)
public final class RemoveOwnedTopicsRequestSerialiser extends AbstractSerialiser<RemoveOwnedTopicsRequest> {

    /**
     * Supplied by the constructor and used in both directions, so the principal's encoding is
     * defined entirely by that serialiser.
     */
    private final AuthenticatedPrincipalSerialiser authenticatedPrincipalSerialiser;

    /**
     * Constructor.
     *
     * @param authenticatedPrincipalSerialiser
     */
    public RemoveOwnedTopicsRequestSerialiser(AuthenticatedPrincipalSerialiser authenticatedPrincipalSerialiser) {
        this.authenticatedPrincipalSerialiser = authenticatedPrincipalSerialiser;
    }

    @Override
    public void write(OutputStream out, RemoveOwnedTopicsRequest value) throws IOException {
        authenticatedPrincipalSerialiser.write(out, value.getAuthenticatedPrincipal());
        EncodedDataCodec.writeString(out, value.getSelectorExpression());
    }

    @Override
    protected RemoveOwnedTopicsRequest readUnchecked(InputStream in) throws IOException {
        // The principal is read first since write puts it ahead of the selector; it goes through
        // the principal serialiser's read method, while the selector is a plain string read from
        // the same stream.
        AuthenticatedPrincipal authenticatedPrincipal =
            authenticatedPrincipalSerialiser.read(in);
        String selectorExpression = EncodedDataCodec.readString(in);
        return new RemoveOwnedTopicsRequest(authenticatedPrincipal, selectorExpression);
    }
}
