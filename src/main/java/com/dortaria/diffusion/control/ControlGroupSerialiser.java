/*
 * Converts a ControlGroup to and from its encoded form, which is just the group's name as one
 * encoded string.
 */
package com.dortaria.diffusion.control;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A serialiser for {@link ControlGroup}.
 *
 */
@CommandSerialiser(
    spec = "control-group",
    valueType = ControlGroup.class
)
public final class ControlGroupSerialiser extends AbstractSerialiser<ControlGroup> {

    @Override
    public void write(OutputStream out, ControlGroup value) throws IOException {
        // The name is the whole of a group's encoded form, so nothing else a group holds reaches
        // the stream.
        EncodedDataCodec.writeString(out, value.getName());
    }

    @Override
    protected ControlGroup readUnchecked(InputStream in) throws IOException {
        // This mirrors write: exactly one string is read and it becomes the new group's name.
        final String name = EncodedDataCodec.readString(in);
        return new ControlGroup(name);
    }
}
