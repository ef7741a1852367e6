/*
 * Encodes a remote-server check result as one byte for the connection state followed by the
 * failure message string. It reads them back in that order into a CheckRemoteServerResultImpl.
 * Write and read share one static converter, so both directions agree on the state codes.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser for {@link CheckRemoteServerResultImpl}.
 *
 */
@CommandSerialiser(spec = "check-remote-server-result", valueType = RemoteServers.CheckRemoteServerResult.class)
public final class CheckRemoteServerResultSerialiser extends AbstractSerialiser<RemoteServers.CheckRemoteServerResult> {

    /**
     * Two-way mapping of each connection state to a fixed byte code from 1 to 5. These numbers are
     * the wire format, so changing or reusing one breaks agreement with anything that encodes with
     * the existing codes. A new state needs its own bimap entry with an unused code.
     */
    private static final EnumConverter<RemoteServers.CheckRemoteServerResult.ConnectionState> CONNECTION_STATE_CONVERTER =
        new EnumConverter.Builder<RemoteServers.CheckRemoteServerResult.ConnectionState>(
            RemoteServers.CheckRemoteServerResult.ConnectionState.class)
            .bimap(1, RemoteServers.CheckRemoteServerResult.ConnectionState.INACTIVE)
            .bimap(2, RemoteServers.CheckRemoteServerResult.ConnectionState.CONNECTED)
            .bimap(3, RemoteServers.CheckRemoteServerResult.ConnectionState.RETRYING)
            .bimap(4, RemoteServers.CheckRemoteServerResult.ConnectionState.FAILED)
            .bimap(5, RemoteServers.CheckRemoteServerResult.ConnectionState.MISSING)
            .build();

    /**
     * Constructor.
     */
    public CheckRemoteServerResultSerialiser() {
    }

    @Override
    public void write(OutputStream out, RemoteServers.CheckRemoteServerResult result) throws IOException {
        // The byte comes first, then the string, which is the order readUnchecked reads them. For
        // example, CONNECTED is written as byte 2 followed by the encoded message.
        EncodedDataCodec.writeByte(out, CONNECTION_STATE_CONVERTER.toByte(result.getConnectionState()));
        EncodedDataCodec.writeString(out, result.getFailureMessage());
    }

    @Override
    protected RemoteServers.CheckRemoteServerResult readUnchecked(InputStream in) throws IOException {
        // Java evaluates arguments left to right, so the state byte is read before the message,
        // matching write.
        return new CheckRemoteServerResultImpl(
            CONNECTION_STATE_CONVERTER.fromByte(EncodedDataCodec.readByte(in)),
            EncodedDataCodec.readString(in)
        );
    }
}
