/*
 * Encodes and decodes a request for a client session's properties. The session identifier is
 * handed to the base class through the constructor, and these two hooks deal only with the set of
 * required property names that follows it.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;

/**
 * Serialiser for {@link GetSessionPropertiesRequest}.
 *
 */
@CommandSerialiser(
    spec = "get-session-properties-request",
    valueType = GetSessionPropertiesRequest.class)
public final class GetSessionPropertiesRequestSerialiser
        extends AbstractSessionIdRequestSerialiser<GetSessionPropertiesRequest> {

    /**
     * Constructor.
     *
     * @param sessionIdSerialiser The session identifier serialiser.
     */
    public GetSessionPropertiesRequestSerialiser(
            SessionIdSerialiser sessionIdSerialiser) {
        super(sessionIdSerialiser);
    }

    @Override
    protected void completeWrite(
            OutputStream out,
            GetSessionPropertiesRequest request) throws IOException {
        // The names go out as a string collection in whatever order the set iterates, so readers
        // should not depend on that order.
        writeStrings(out, request.getRequiredProperties());
    }

    @Override
    protected GetSessionPropertiesRequest completeRead(
            InputStream in,
            InternalSessionId sessionId) throws IOException {
        // Strings are gathered into a HashSet, so a name repeated in the input collapses to one
        // entry before the request constructor passes it through ImmutableSet.from.
        return new GetSessionPropertiesRequest(
            sessionId,
            readCollection(
                in,
                HashSet::new,
                EncodedDataCodec::readString));
    }
}
