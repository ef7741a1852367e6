/*
 * Converts ApplyJSONPatchRequest to and from a byte stream. It writes the path and the patch as
 * encoded strings, followed by the constraint, which goes through the injected update constraint
 * serialiser. readUnchecked reads the same three items in the same order and rebuilds the request.
 */
package com.dortaria.diffusion.topics.update.conditional;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.constraints.UpdateConstraintSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser for {@link ApplyJSONPatchRequest}.
 *
 */
@CommandSerialiser(spec = "apply-json-patch-request", valueType = ApplyJSONPatchRequest.class)
public final class ApplyJSONPatchRequestSerialiser
    extends AbstractSerialiser<ApplyJSONPatchRequest> {

    /**
     * Supplied by the caller so that constraints use the same encoding as the other conditional
     * update requests.
     */
    private final Serialiser<UpdateConstraint> updateConstraintSerialiser;

    /**
     * Create an instance.
     *
     * @param updateConstraintSerialiser serialiser for update constraints
     */
    public ApplyJSONPatchRequestSerialiser(
        UpdateConstraintSerialiser updateConstraintSerialiser) {
        this.updateConstraintSerialiser = updateConstraintSerialiser;
    }

    /**
     * Reads fields strictly in write order and needs no separator between them, since each encoded
     * item determines its own length.
     */
    @Override
    protected ApplyJSONPatchRequest readUnchecked(InputStream stream) throws IOException {
        String path = EncodedDataCodec.readString(stream);
        // Path and patch are both plain strings, so swapping these two reads would fail silently,
        // with the values simply exchanged.
        String patch = EncodedDataCodec.readString(stream);
        UpdateConstraint constraint = updateConstraintSerialiser.read(stream);
        return new ApplyJSONPatchRequest(path, patch, constraint);
    }

    @Override
    public void write(OutputStream stream, ApplyJSONPatchRequest value) throws IOException {
        // The path must come first to match readUnchecked; the constraint is written last.
        EncodedDataCodec.writeString(stream, value.getPath());
        EncodedDataCodec.writeString(stream, value.getPatch());
        updateConstraintSerialiser.write(stream, value.getConstraint());
    }
}
