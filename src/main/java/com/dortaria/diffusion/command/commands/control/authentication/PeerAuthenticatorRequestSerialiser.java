/*
 * Encodes a PeerAuthenticatorRequest as handler name, principal, credentials, session property map
 * and proposed property map, in that order, and decodes the same sequence back into a new request.
 * The credentials part is delegated to the serialiser given at construction.
 */
package com.dortaria.diffusion.command.commands.control.authentication;

import com.dortaria.diffusion.client.types.impl.CredentialsSerialiser;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Peer Authenticator Request Serialiser.
 */
@Immutable
@CommandSerialiser(
    spec = "peer-authenticator-request",
    valueType = PeerAuthenticatorRequest.class
)
public final class PeerAuthenticatorRequestSerialiser extends AbstractSerialiser<PeerAuthenticatorRequest> {
    
    private final CredentialsSerialiser theCredentialsSerialiser;

    /**
     * Constructor.
     * 
     * @param credentialsSerialiser The credentials serialiser
     */
    public PeerAuthenticatorRequestSerialiser(CredentialsSerialiser credentialsSerialiser) {
        theCredentialsSerialiser = credentialsSerialiser;
    }
    

    @Override
    public PeerAuthenticatorRequest readUnchecked(InputStream input) throws IOException {
        // Java evaluates constructor arguments left to right, so the first readString yields the
        // handler name and the second the principal; reordering these arguments would swap fields
        // relative to write.
        return new PeerAuthenticatorRequest(
                EncodedDataCodec.readString(input),
                EncodedDataCodec.readString(input), 
                theCredentialsSerialiser.read(input),
                readStringMap(input),
                readStringMap(input));
    }

    @Override
    public void write(OutputStream out, PeerAuthenticatorRequest request) throws IOException {
        // There is no conversation ID field here, unlike the non-peer request encoding.
        EncodedDataCodec.writeString(out, request.getHandlerName());
        EncodedDataCodec.writeString(out, request.getPrincipal());
        theCredentialsSerialiser.write(out, request.getCredentials());
        writeStringMap(out, request.getSessionProperties());
        writeStringMap(out, request.getProposedProperties());
    }
}
