/*
 * Encodes and decodes AuthenticatorRegistrationParameters by adding the authenticator's name after
 * the fields the shared parameters serialiser handles. On write, the base class emits the int32
 * service ID and then the control group, and this class appends the name. On read, the base
 * readUnchecked consumes the ID and group and passes them to completeRead, which reads the name
 * from the stream.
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
 * A serialiser for {@link AuthenticatorRegistrationParameters}.
 *
 */
@Immutable
@CommandSerialiser(
    spec = "authenticator-registration-parameters",
    valueType = AuthenticatorRegistrationParameters.class
)
public final class AuthenticatorRegistrationParametersSerialiser extends
    AbstractControlRegistrationParametersSerialiser<AuthenticatorRegistrationParameters> {

    /**
     * Constructor.
     *
     * @param controlGroupSerialiser the control group serialiser
     */
    public AuthenticatorRegistrationParametersSerialiser(ControlGroupSerialiser controlGroupSerialiser) {
        super(controlGroupSerialiser);
    }

    @Override
    public void write(OutputStream out, AuthenticatorRegistrationParameters parameters)
        throws IOException {

        // The base fields go first so that the byte order matches what the base readUnchecked
        // consumes before it calls completeRead.
        super.write(out, parameters);
        EncodedDataCodec.writeString(out, parameters.getName());
    }

    @Override
    protected AuthenticatorRegistrationParameters completeRead(InputStream in, int serviceId, ControlGroup group)
        throws IOException {
        // Reached only after the service ID and group are consumed, so the next string is the name
        // written last by write.
        final String name = EncodedDataCodec.readString(in);
        return new AuthenticatorRegistrationParameters(serviceId, group, name);
    }
}
