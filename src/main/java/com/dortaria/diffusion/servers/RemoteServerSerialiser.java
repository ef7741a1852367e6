/*
 * Encodes a remote server definition to a stream and decodes it back, using a single fixed field
 * order. Name, URL and principal go out as strings, followed by a map of connection options. Each
 * option key is converted to a byte and each value is written as a string. Reading consumes the
 * fields in exactly that order, so the write and read sequences must change together.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers.RemoteServer;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser for {@link RemoteServer}.
 */
@CommandSerialiser(
    spec = "remote-server",
    valueType = RemoteServer.class)
public final class RemoteServerSerialiser
    extends AbstractSerialiser<RemoteServer> {

    @Override
    public void write(
        OutputStream out, RemoteServer server) throws IOException {

        // The three strings are written in this order: name, URL, then principal.
        EncodedDataCodec.writeString(out, server.getName());
        EncodedDataCodec.writeString(out, server.getUrl());
        EncodedDataCodec.writeString(out, server.getPrincipal());
        // Each option key is written as a single byte via the converter, and its value follows as
        // a string.
        writeMap(
            out,
            (o, v) ->
                EncodedDataCodec.writeByte(
                    out,
                    RemoteServerConnectionOptionConverter.toByte(v)
                ),
            (o, v) ->
                EncodedDataCodec.writeString(out, v),
            server.getConnectionOptions()
        );
    }

    @Override
    protected RemoteServer readUnchecked(InputStream in)
        throws IOException {

        // Java evaluates constructor arguments left to right, so the three readString calls return
        // name, URL and principal in written order.
        return new RemoteServerImpl(
            EncodedDataCodec.readString(in),
            EncodedDataCodec.readString(in),
            EncodedDataCodec.readString(in),
            readMap(
                in,
                i ->
                    RemoteServerConnectionOptionConverter.fromByte(
                        EncodedDataCodec.readByte(in)
                    ),
                i ->
                    EncodedDataCodec.readString(in)
            )
        );
    }
}
