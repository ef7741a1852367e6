/*
 * Encodes a MeasuredEntityClassMetricsRequest as the metrics class string, then a one-byte flag,
 * then the server name only when the flag is set. Reading follows the same order and turns the
 * flag back into either a string or null.
 */
package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser for {@link MeasuredEntityClassMetricsRequest} that also writes the optional server name.
 *
 */
@CommandSerialiser(
        spec = "protocol21-measured-entity-class-request",
        valueType = MeasuredEntityClassMetricsRequest.class)
public final class Protocol21MeasuredEntityClassMetricsRequestSerialiser
        extends AbstractSerialiser<MeasuredEntityClassMetricsRequest> {

    @Override
    public void write(OutputStream out, MeasuredEntityClassMetricsRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getMetricsClass());
        // A null server name becomes flag 0 with nothing after it; any other value becomes flag 1
        // followed by the string.
        if (value.getServerName() != null) {
            EncodedDataCodec.writeByte(out, (byte) 1);
            EncodedDataCodec.writeString(out, value.getServerName());
        } else {
            EncodedDataCodec.writeByte(out, (byte) 0);
        }
    }

    @Override
    protected MeasuredEntityClassMetricsRequest readUnchecked(InputStream in) throws IOException {
        String entityClass = EncodedDataCodec.readString(in);
        // Any positive flag byte means a name follows; a zero or negative byte yields null without
        // reading further.
        String serverName = EncodedDataCodec.readByte(in) > 0 ? EncodedDataCodec.readString(in) : null;
        return new MeasuredEntityClassMetricsRequest(entityClass, serverName);
    }

}
