package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.control.ControlGroup;
import com.dortaria.diffusion.control.ControlGroupSerialiser;

import java.io.IOException;
import java.io.InputStream;

import net.jcip.annotations.Immutable;

/**
 * A serialiser for {@link ControlRegistrationParameters}
 * <p>
 * This is an extensible type which other types may extend and then use this serialiser helper
 * by overriding {@code completeRead} and {@code write}.
 *
 */
@Immutable
@CommandSerialiser(
    spec = "control-registration-parameters",
    valueType = ControlRegistrationParameters.class
)
public class ControlRegistrationParametersSerialiser
    extends AbstractControlRegistrationParametersSerialiser<ControlRegistrationParameters> {

    /**
     * Constructor.
     *
     * @param controlGroupSerialiser
     *            the control group serialiser
     */
    public ControlRegistrationParametersSerialiser(
        ControlGroupSerialiser controlGroupSerialiser) {

        super(controlGroupSerialiser);
    }

    /**
     * The base type adds no fields, so nothing further is read from the stream.
     */
    @Override
    protected ControlRegistrationParameters completeRead(
        InputStream in,
        int serviceId,
        ControlGroup group) throws IOException {

        return new ControlRegistrationParameters(serviceId, group);
    }
}
