/*
 * Encodes and decodes a request to create an update stream without setting a value. The wire
 * record holds the path as a string, the topic type as one byte, and then the update constraint.
 * The constraint encoding is delegated to the injected serialiser. readUnchecked reads the fields
 * in the same order that write emits them, and the two methods must be changed together.
 */
package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.topics.details.impl.TopicTypeCodes;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.constraints.UpdateConstraintSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An {@link AbstractSerialiser} for {@link CreateUpdateStreamRequest}
 * instances.
 */
@CommandSerialiser(
        spec = "create-update-stream-request",
        valueType = CreateUpdateStreamRequest.class)
public final class CreateUpdateStreamRequestSerialiser
                extends AbstractSerialiser<CreateUpdateStreamRequest> {
    /**
     * One converter shared by every instance, mapping a TopicType to and from its single wire
     * byte.
     */
    private static final EnumConverter<TopicType> TOPIC_TYPES =
            TopicTypeCodes.TOPIC_TYPES_WITH_UNKNOWN_CODE.converter();
    /**
     * Encodes the final field of the record. It is typed as the Serialiser interface although the
     * constructor demands UpdateConstraintSerialiser.
     */
    private final Serialiser<UpdateConstraint> updateConstraintSerialiser;

    /**
     * Constructor.
     *
     * @param updateConstraintSerialiser {@link Serialiser} for an
     *     {@link UpdateConstraint}.
     */
    public CreateUpdateStreamRequestSerialiser(
            UpdateConstraintSerialiser updateConstraintSerialiser) {
        this.updateConstraintSerialiser = updateConstraintSerialiser;
    }

    @Override
    protected CreateUpdateStreamRequest readUnchecked(
            InputStream in) throws IOException {
        final String path = EncodedDataCodec.readString(in);
        // The byte that follows the path is decoded as the topic type through TOPIC_TYPES.
        final TopicType topicType = TOPIC_TYPES.fromByte(
                EncodedDataCodec.readByte(in));
        // The constraint is read last because write appends it after the topic type byte.
        final UpdateConstraint constraint =
                updateConstraintSerialiser.read(in);
        return new CreateUpdateStreamRequest(path, topicType, constraint);
    }

    @Override
    public void write(OutputStream out,
            CreateUpdateStreamRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getPath());
        // This is the same one-byte code that readUnchecked decodes, so both sides must use
        // TOPIC_TYPES.
        EncodedDataCodec.writeByte(out, TOPIC_TYPES.toByte(value.getTopicType()));
        updateConstraintSerialiser.write(out, value.getConstraint());
    }
}
