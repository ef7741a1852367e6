/*
 * Encodes MessageReceiverControlRegistrationParameters as the shared service ID and control group,
 * then the topic path as a string, then the property keys as a list of strings. write and
 * completeRead must keep these four fields in the same order. The base readUnchecked reads the
 * first two, and completeRead reads the rest straight from the stream with no tags to tell them
 * apart.
 */
package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.control.ControlGroup;
import com.dortaria.diffusion.control.ControlGroupSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * A serialiser for {@link MessageReceiverControlRegistrationParameters}
 *
 */
@Immutable
@CommandSerialiser(
    spec = "message-receiver-control-registration-parameters",
    valueType = MessageReceiverControlRegistrationParameters.class
)
public class MessageReceiverControlRegistrationParametersSerialiser
    extends AbstractControlRegistrationParametersSerialiser<MessageReceiverControlRegistrationParameters> {

    /**
     * Constructor.
     *
     * @param controlGroupSerialiser
     *            the control group serialiser
     */
    public MessageReceiverControlRegistrationParametersSerialiser(
        ControlGroupSerialiser controlGroupSerialiser) {

        super(controlGroupSerialiser);
    }

    @Override
    public void write(
        OutputStream out,
        MessageReceiverControlRegistrationParameters parameters)
        throws IOException {

        // This writes the int32 service ID and then the control group, which is exactly what the
        // base readUnchecked consumes before calling completeRead.
        super.write(out, parameters);

        EncodedDataCodec.writeString(out, parameters.getTopicPath());
        // The keys arrive as the unmodifiable view returned by getPropertyKeys, and the inherited
        // writeStrings encodes that list.
        writeStrings(out, parameters.getPropertyKeys());
    }

    @Override
    protected MessageReceiverControlRegistrationParameters completeRead(
        InputStream in,
        int serviceId,
        ControlGroup group) throws IOException {

        // Fields are read in the same order they were written, path before keys, so reordering
        // either here or in write would misread every encoded value.
        final String topicPath = EncodedDataCodec.readString(in);
        final List<String> propertyKeys = readStrings(in);

        // The decoded list is handed to the constructor, which stores it as given.
        return new MessageReceiverControlRegistrationParameters(
            serviceId,
            group,
            topicPath,
            propertyKeys);
    }
}
