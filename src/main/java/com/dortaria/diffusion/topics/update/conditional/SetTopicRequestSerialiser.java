/*
 * Converts SetTopicRequest to and from a byte stream. It writes the path, a one-byte topic type
 * code, the value bytes and the update constraint, and it reads them back in that order. The
 * mapping between topic types and byte codes is kept in a static converter shared by all
 * instances. Constraints are delegated to the serialiser injected at construction.
 */
package com.dortaria.diffusion.topics.update.conditional;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.topics.details.impl.TopicTypeCodes;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.constraints.UpdateConstraintSerialiser;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser for {@link SetTopicRequest}.
 *
 */
@CommandSerialiser(spec = "set-topic-request", valueType = SetTopicRequest.class)
public final class SetTopicRequestSerialiser extends AbstractSerialiser<SetTopicRequest> {

    /**
     * Built once per class from the code table that includes an unknown-type code, and used for
     * both reading and writing so that the byte mapping stays symmetric.
     */
    private static final EnumConverter<TopicType> TOPIC_TYPES =
        TopicTypeCodes.TOPIC_TYPES_WITH_UNKNOWN_CODE.converter();

    private final Serialiser<UpdateConstraint> updateConstraintSerialiser;

    /**
     * Create an instance.
     *
     * @param updateConstraintSerialiser serialiser for update constraints.
     */
    public SetTopicRequestSerialiser(
        UpdateConstraintSerialiser updateConstraintSerialiser) {
        this.updateConstraintSerialiser = updateConstraintSerialiser;
    }

    @Override
    protected SetTopicRequest readUnchecked(InputStream stream) throws IOException {
        String path = EncodedDataCodec.readString(stream);
        // The topic type takes exactly one byte, decoded through the same converter that encodes
        // it in write.
        TopicType topicType = TOPIC_TYPES.fromByte(EncodedDataCodec.readByte(stream));
        byte[] data = EncodedDataCodec.readByteArray(stream);
        UpdateConstraint constraint = updateConstraintSerialiser.read(stream);
        // The raw bytes are wrapped in IBytes before the request is built, mirroring
        // toByteArrayInternal in write.
        return new SetTopicRequest(
            path,
            topicType,
            IBytes.toIBytes(data),
            constraint);
    }

    @Override
    public void write(OutputStream stream, SetTopicRequest value) throws IOException {
        EncodedDataCodec.writeString(stream, value.getPath());
        // The topic type must be one the converter can map to a byte, or this step cannot encode
        // it.
        EncodedDataCodec.writeByte(stream, TOPIC_TYPES.toByte(value.getTopicType()));
        EncodedDataCodec.writeByteArray(stream, value.getValue().toByteArrayInternal());
        updateConstraintSerialiser.write(stream, value.getConstraint());
    }
}
