/*
 * Encodes and decodes a request that creates an update stream and sets its first value in one
 * step. The wire record has four fields in a fixed order: the path as a string, the topic type as
 * one byte, the value as a byte array, and then the update constraint. readUnchecked and write
 * must keep exactly the same field order. The fields are read by position alone, so a change on
 * one side only would make every later field decode from the wrong bytes.
 */
package com.dortaria.diffusion.topics.update.update.stream;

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
 * An {@link AbstractSerialiser} for {@link CreateUpdateStreamAndSetRequest}
 * instances.
 */
@CommandSerialiser(
        spec = "create-update-stream-and-set-request",
        valueType = CreateUpdateStreamAndSetRequest.class)
public final class CreateUpdateStreamAndSetRequestSerialiser
        extends AbstractSerialiser<CreateUpdateStreamAndSetRequest> {
    /**
     * One converter shared by every instance, mapping a TopicType to and from the single byte used
     * on the wire.
     */
    private static final EnumConverter<TopicType> TOPIC_TYPES =
            TopicTypeCodes.TOPIC_TYPES_WITH_UNKNOWN_CODE.converter();
    /**
     * Encodes the trailing constraint field. It is held through the Serialiser interface, although
     * the constructor requires the concrete UpdateConstraintSerialiser.
     */
    private final Serialiser<UpdateConstraint> updateConstraintSerialiser;

    /**
     * Constructor.
     *
     * @param updateConstraintSerialiser {@link Serialiser} for an
     *     {@link UpdateConstraint}.
     */
    public CreateUpdateStreamAndSetRequestSerialiser(
            UpdateConstraintSerialiser updateConstraintSerialiser) {
        this.updateConstraintSerialiser = updateConstraintSerialiser;
    }

    @Override
    protected CreateUpdateStreamAndSetRequest readUnchecked(
            InputStream in) throws IOException {
        final String path = EncodedDataCodec.readString(in);
        // The topic type is one byte decoded through TOPIC_TYPES. It must be read after the path
        // and before the value to match the order used by write.
        final TopicType topicType = TOPIC_TYPES.fromByte(
                EncodedDataCodec.readByte(in));
        // The value arrives as a plain byte array and is wrapped with IBytes.toIBytes when the
        // request is built below.
        final byte[] value = EncodedDataCodec.readByteArray(in);
        final UpdateConstraint constraint =
                updateConstraintSerialiser.read(in);
        return new CreateUpdateStreamAndSetRequest(path,
                topicType,
                IBytes.toIBytes(value),
                constraint);
    }

    @Override
    public void write(OutputStream out,
            CreateUpdateStreamAndSetRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getPath());
        // This writes the same one-byte topic code that readUnchecked turns back into a TopicType.
        EncodedDataCodec.writeByte(out, TOPIC_TYPES.toByte(value.getTopicType()));
        // The value is written as a byte array, so readUnchecked can recover it with
        // readByteArray.
        EncodedDataCodec.writeByteArray(out, value.getValue().toByteArrayInternal());
        // The constraint goes last, matching the point where readUnchecked reads it.
        updateConstraintSerialiser.write(out, value.getConstraint());
    }
}
