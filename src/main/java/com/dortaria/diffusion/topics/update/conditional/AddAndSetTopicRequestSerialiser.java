/*
 * Converts AddAndSetTopicRequest to and from a byte stream. It writes the path, the topic
 * specification, the value bytes and the update constraint in that order, and it reads them back
 * in the same order. The specification and the constraint are written by the two serialisers
 * passed in at construction. The path and the value are written with the shared encoded-data
 * codec. Because the fields carry no tags, the read and write order must stay identical on both
 * ends.
 */
package com.dortaria.diffusion.topics.update.conditional;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.constraints.UpdateConstraintSerialiser;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.topics.details.Protocol14TopicSpecificationSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser for {@link AddAndSetTopicRequest}.
 *
 */
@CommandSerialiser(spec = "add-and-set-topic-request", valueType = AddAndSetTopicRequest.class)
public final class AddAndSetTopicRequestSerialiser extends AbstractSerialiser<AddAndSetTopicRequest> {

    /**
     * Held as the general Serialiser interface, though the constructor accepts only the protocol
     * 14 specification serialiser.
     */
    private final Serialiser<TopicSpecification> specificationSerialiser;
    private final Serialiser<UpdateConstraint> updateConstraintSerialiser;

    /**
     * Create an instance.
     *
     * @param specificationSerialiser serialiser for topic specifications.
     * @param updateConstraintSerialiser serialiser for update constraints.
     */
    public AddAndSetTopicRequestSerialiser(
        Protocol14TopicSpecificationSerialiser specificationSerialiser,
        UpdateConstraintSerialiser updateConstraintSerialiser) {
        this.specificationSerialiser = specificationSerialiser;
        this.updateConstraintSerialiser = updateConstraintSerialiser;
    }

    /**
     * Each read consumes exactly what the matching write in write produced, so reordering any step
     * here misaligns every later field.
     */
    @Override
    protected AddAndSetTopicRequest readUnchecked(InputStream stream) throws IOException {
        String path = EncodedDataCodec.readString(stream);
        TopicSpecification specification = specificationSerialiser.read(stream);
        // The value arrives as a length-prefixed byte array and is wrapped back into IBytes when
        // the request is built.
        byte[] data = EncodedDataCodec.readByteArray(stream);
        UpdateConstraint constraint = updateConstraintSerialiser.read(stream);
        return new AddAndSetTopicRequest(
            path,
            specification,
            IBytes.toIBytes(data),
            constraint);
    }

    /**
     * getValue must be non-null, since its bytes are taken directly for the byte-array encoding.
     */
    @Override
    public void write(OutputStream stream, AddAndSetTopicRequest value) throws IOException {
        EncodedDataCodec.writeString(stream, value.getPath());
        specificationSerialiser.write(stream, value.getTopicSpecification());
        EncodedDataCodec.writeByteArray(stream, value.getValue().toByteArrayInternal());
        updateConstraintSerialiser.write(stream, value.getConstraint());
    }
}
