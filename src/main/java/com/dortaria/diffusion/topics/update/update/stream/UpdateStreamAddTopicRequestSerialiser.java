/*
 * Encodes and decodes a request that adds a topic and opens an update stream for it. The wire
 * record holds the path as a string, the topic specification, and then the update constraint. Two
 * injected serialisers handle the specification and the constraint, and EncodedDataCodec writes
 * the path. The specification encoding is fixed to the protocol-14 form by the constructor's
 * parameter type. readUnchecked and write must keep the same three-field order.
 */
package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.constraints.UpdateConstraintSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.topics.details.Protocol14TopicSpecificationSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An {@link AbstractSerialiser} for {@link UpdateStreamAddTopicRequest}
 * instances.
 */
@CommandSerialiser(
        spec = "update-stream-add-topic-request",
        valueType = UpdateStreamAddTopicRequest.class)
public final class UpdateStreamAddTopicRequestSerialiser
                extends AbstractSerialiser<UpdateStreamAddTopicRequest> {
    /**
     * This field encodes the middle field. It is typed as a general Serialiser but is always the
     * protocol-14 specification serialiser passed to the constructor.
     */
    private final Serialiser<TopicSpecification> specificationSerialiser;
    /**
     * This field encodes the trailing constraint.
     */
    private final Serialiser<UpdateConstraint> updateConstraintSerialiser;

    /**
     * Constructor.
     *
     * @param specificationSerialiser {@link Protocol14TopicSpecificationSerialiser}
     * @param updateConstraintSerialiser {@link Serialiser} for an
     *     {@link UpdateConstraint}.
     */
    public UpdateStreamAddTopicRequestSerialiser(
                Protocol14TopicSpecificationSerialiser specificationSerialiser,
                UpdateConstraintSerialiser updateConstraintSerialiser) {
        this.specificationSerialiser = specificationSerialiser;
        this.updateConstraintSerialiser = updateConstraintSerialiser;
    }

    @Override
    protected UpdateStreamAddTopicRequest readUnchecked(
            InputStream in) throws IOException {
        // The path is read first, because write emits it before the specification.
        final String path = EncodedDataCodec.readString(in);
        // The specification is read in full before the constraint, so the constraint begins where
        // the specification ends.
        final TopicSpecification specification = specificationSerialiser.read(in);
        // The constraint is the last field of the record.
        final UpdateConstraint constraint = updateConstraintSerialiser.read(in);
        return new UpdateStreamAddTopicRequest(path, specification, constraint);
    }

    @Override
    public void write(OutputStream out,
            UpdateStreamAddTopicRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getPath());
        // The specification is written between the path and the constraint, matching the order in
        // readUnchecked.
        specificationSerialiser.write(out, value.getTopicSpecification());
        updateConstraintSerialiser.write(out, value.getConstraint());
    }
}
