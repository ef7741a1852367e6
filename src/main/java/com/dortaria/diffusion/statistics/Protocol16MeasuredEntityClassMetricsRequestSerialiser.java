/*
 * Encodes a MeasuredEntityClassMetricsRequest as the metrics class string alone. The server name
 * is never written, so decoding always goes through the one-argument constructor and produces a
 * null server name. A request carrying a server name therefore comes back from this serialiser
 * without it.
 */
package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser for {@link MeasuredEntityClassMetricsRequest} that writes only the metrics class.
 *
 */
@CommandSerialiser(
        spec = "protocol16-measured-entity-class-request",
        valueType = MeasuredEntityClassMetricsRequest.class)
public final class Protocol16MeasuredEntityClassMetricsRequestSerialiser
        extends AbstractSerialiser<MeasuredEntityClassMetricsRequest> {
    @Override
    public void write(OutputStream out, MeasuredEntityClassMetricsRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getMetricsClass());
    }

    @Override
    protected MeasuredEntityClassMetricsRequest readUnchecked(InputStream in) throws IOException {
        return new MeasuredEntityClassMetricsRequest(EncodedDataCodec.readString(in));
    }
}
