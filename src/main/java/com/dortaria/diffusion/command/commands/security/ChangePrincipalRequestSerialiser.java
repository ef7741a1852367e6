/*
 * Converts a change-principal request to and from a byte stream. The principal is an encoded
 * string, and the credentials that follow are encoded by an injected credentials serialiser.
 * readUnchecked reads the two fields in the same order that write emits them, so the two steps in
 * each method must stay in the same order.
 */
package com.dortaria.diffusion.command.commands.security;

import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.client.types.impl.CredentialsSerialiser;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link ChangePrincipalRequest}.
 * <p>
 * Writes the principal as a string followed by the encoded credentials.
 **/
@Immutable
@CommandSerialiser(
    spec = "change-principal-request",
    valueType = ChangePrincipalRequest.class)
public class ChangePrincipalRequestSerialiser extends AbstractSerialiser<ChangePrincipalRequest> {

    /**
     * One credentials encoder serves both read and write, so the credential part of the stream has
     * a single format in both directions.
     */
    private final CredentialsSerialiser credentialsSerialiser;

    /**
     * Constructor.
     *
     * @param credentialsSerialiser serialiser for a credential
     */
    public ChangePrincipalRequestSerialiser(final CredentialsSerialiser credentialsSerialiser) {
        this.credentialsSerialiser = credentialsSerialiser;
    }

    @Override
    protected ChangePrincipalRequest readUnchecked(InputStream in) throws IOException {
        // The principal string must be read before the credentials. Reading them the other way
        // round would treat the credential bytes as the string.
        final String principal = EncodedDataCodec.readString(in);

        final Credentials credentials = credentialsSerialiser.read(in);

        return new ChangePrincipalRequest(principal, credentials);
    }

    @Override
    public void write(OutputStream out, ChangePrincipalRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getPrincipal());
        credentialsSerialiser.write(out, value.getCredentials());
    }
}
