/*
 * Converts MQTT publish requests to and from bytes as the topic name, a single format byte, and
 * then the payload as a byte array. Reading takes the fields back in that same order, and the
 * class holds no state.
 */
package com.dortaria.diffusion.topic.mqtt;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link MQTTPublishRequest}.
 *
 */
@Immutable
@CommandSerialiser(spec = "mqtt-publish-request", valueType = MQTTPublishRequest.class)
public final class MQTTPublishRequestSerialiser extends AbstractSerialiser<MQTTPublishRequest> {

    @Override
    public void write(OutputStream out, MQTTPublishRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getTopicName());
        EncodedDataCodec.writeByte(out, value.getPayloadFormat());
        EncodedDataCodec.writeByteArray(out, value.getPayload());
    }

    @Override
    protected MQTTPublishRequest readUnchecked(InputStream in) throws IOException {
        final String topicName = EncodedDataCodec.readString(in);
        final byte payloadFormat = EncodedDataCodec.readByte(in);
        // The array read here is passed straight into the request, whose constructor stores it
        // without copying, so the request holds the only reference to it.
        final byte[] payload = EncodedDataCodec.readByteArray(in);
        return new MQTTPublishRequest(topicName, payloadFormat, payload);
    }
}
