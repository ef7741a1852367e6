package com.dortaria.diffusion.comms.connection.request;

import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.client.types.impl.CredentialsImpl;
import com.dortaria.diffusion.client.types.impl.CredentialsSerialiser;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.io.http.ParseHTTPException;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.utils.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Utility for encoding and decoding credentials into and from a string.
 *
 */
public final class Protocol4CredentialsTunnel {
    /**
     * The singleton instance
     */
    public static final Protocol4CredentialsTunnel INSTANCE = new Protocol4CredentialsTunnel();

    /**
     * The credentials serialiser
     */
    private final Serialiser<Credentials> serialiser;

    /**
     * Create an instance
     */
    private Protocol4CredentialsTunnel() {
        // The public singleton uses the standard credentials serialiser; the package-private
        // constructor allows another serialiser to be supplied.
        this(new CredentialsSerialiser());
    }

    Protocol4CredentialsTunnel(Serialiser<Credentials> credentialsSerialiser) {
        serialiser = credentialsSerialiser;
    }

    /**
     * Encode the credentials supplied as a string
     * @param credentials The credentials to encode
     * @return The string representing the credentials
     */
    public String encodeAsString(final Credentials credentials) {
        final IBytesOutputStream baos = new IBytesOutputStreamImpl();

        // Writing to an in-memory stream is expected never to raise an IOException, so one is
        // treated as an assertion failure rather than a checked error.
        try {
            serialiser.write(baos, credentials);
        } catch (final IOException e) {
            throw new AssertionError(e);
        }

        // Base64 makes the serialised bytes safe to carry as a string.
        return Base64.encode(baos.toByteArray());
    }

    /**
     * De-serialise a credentials object from a string as produced by
     * {@link #encodeAsString(Credentials)}
     *
     * @param encoded The string to de-serialise a credentials instance from
     * @return The credentials, will not be null
     *
     * @throws ParseHTTPException If the credentials could not be deserialised
     *         from the string
     */
    public Credentials decodeFromString(
        final String encoded)
    throws ParseHTTPException {

        // A null or empty string decodes to NO_CREDENTIALS rather than failing, so a missing value
        // means no credentials.
        if (encoded == null || encoded.isEmpty()) {
            return CredentialsImpl.NO_CREDENTIALS;
        }

        final byte[] decoded;
        // Malformed Base64 surfaces as IllegalArgumentException and is turned into a parse failure
        // for the caller.
        try {
            decoded = Base64.decode(encoded);
        } catch (IllegalArgumentException e) {
            throw new ParseHTTPException("Corrupt credentials", e);
        }

        final InputStream in = new ByteArrayInputStream(decoded);

        try {
            return serialiser.read(in);
        } catch (final IOException e) {
            // This is the only error caught here - assume otherwise that the
            // serialisation is correct.
            throw new ParseHTTPException("Corrupt credentials", e);
        }
    }
}
