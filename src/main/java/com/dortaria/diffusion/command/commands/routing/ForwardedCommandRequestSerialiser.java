/*
 * Serialises a forwarded command request in two parts: writeHead emits the service id and the
 * session description, and getTail hands back the request bytes for the trailing-bytes writer to
 * append. Reading reverses the layout, taking the service id, then the session description through
 * the shared session description serialiser, then the request as a byte array.
 */
package com.dortaria.diffusion.command.commands.routing;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.TrailingBytesWriteSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * {@link ForwardedCommandRequest} {@link Serialiser}
 */
@Immutable
@CommandSerialiser(
        spec = "forwarded-command-request",
        valueType = ForwardedCommandRequest.class
    )
public final class ForwardedCommandRequestSerialiser extends AbstractSerialiser<ForwardedCommandRequest>
    implements TrailingBytesWriteSerialiser<ForwardedCommandRequest> {

    /**
     * Shared by writeHead and readUnchecked so the session description is encoded and decoded by
     * the same serialiser.
     */
    private final SessionDescriptionSerialiser sessionDescriptionSerialiser;

    /**
     * Constructor.
     * @param sessionDescriptionSerialiser
     *
     */
    public ForwardedCommandRequestSerialiser(SessionDescriptionSerialiser sessionDescriptionSerialiser) {
        super();
        this.sessionDescriptionSerialiser = sessionDescriptionSerialiser;
    }

    @Override
    public void writeHead(OutputStream out, ForwardedCommandRequest value) throws IOException {
        EncodedDataCodec.writeInt32(out, value.getServiceId());
        sessionDescriptionSerialiser.write(out, value.getSessionDescription());
    }

    @Override
    public IBytes getTail(ForwardedCommandRequest value) {
        return value.getRequest();
    }

    @Override
    protected ForwardedCommandRequest readUnchecked(InputStream in) throws IOException {
        // Reads follow the head order written by writeHead, id first and then session description;
        // the remaining request bytes are read last as a byte array.
        int serviceId = EncodedDataCodec.readInt32(in);
        SessionDescriptionImpl sessionDescription = sessionDescriptionSerialiser.readUnchecked(in);
        IBytes bytes = IBytes.toIBytes(EncodedDataCodec.readByteArray(in));
        return new ForwardedCommandRequest(serviceId, sessionDescription, bytes);
    }

}
