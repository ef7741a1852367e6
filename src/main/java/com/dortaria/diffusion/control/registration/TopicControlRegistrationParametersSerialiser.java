/*
 * Encodes TopicControlRegistrationParameters as the int32 service ID and control group handled by
 * the shared parameters serialiser, followed by the topic path as one string. On read, the base
 * readUnchecked decodes the first two fields and calls completeRead, which reads the path and
 * builds the parameters.
 */
package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.control.ControlGroup;
import com.dortaria.diffusion.control.ControlGroupSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * A serialiser for {@link TopicControlRegistrationParameters}
 *
 */
@Immutable
@CommandSerialiser(
    spec = "topic-control-registration-parameters",
    valueType = TopicControlRegistrationParameters.class
)
public class TopicControlRegistrationParametersSerialiser
    extends AbstractControlRegistrationParametersSerialiser<TopicControlRegistrationParameters> {

    /**
     * Constructor.
     *
     * @param controlGroupSerialiser the control group serialiser
     */
    public TopicControlRegistrationParametersSerialiser(ControlGroupSerialiser controlGroupSerialiser){

        super(controlGroupSerialiser);
    }

    @Override
    public void write(OutputStream out, TopicControlRegistrationParameters value) throws IOException {
        // The base fields are written first so that the path is the last field, which is where
        // completeRead expects to find it.
        super.write(out, value);
        EncodedDataCodec.writeString(out, value.getPath());
    }

    @Override
    protected TopicControlRegistrationParameters completeRead(InputStream in, int serviceId, ControlGroup group)
        throws IOException {

        // Reached only after the service ID and group have been consumed, so this string is the
        // path.
        final String path = EncodedDataCodec.readString(in);
        return new TopicControlRegistrationParameters(serviceId, group, path);
    }
}
