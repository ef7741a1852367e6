package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.control.ControlGroup;
import com.dortaria.diffusion.control.ControlGroupSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Abstract serialiser for all control and control related registration parameters.
 *
 * @param <T> - the command type
 *
 */
@Immutable
abstract class AbstractControlRegistrationParametersSerialiser<T extends ControlRegistrationParameters>
    extends AbstractSerialiser<T> {
    /**
     * Shared by subclasses so the service ID and group are always encoded the same way.
     */
    private final ControlGroupSerialiser controlGroupSerialiser;

    /**
     * Constructor.
     *
     * @param controlGroupSerialiser the control group serialiser
     */
    AbstractControlRegistrationParametersSerialiser(
        ControlGroupSerialiser controlGroupSerialiser) {

        this.controlGroupSerialiser = controlGroupSerialiser;
    }

    /**
     * Subclasses that add fields must call this first, because readUnchecked reads the service ID
     * and group before handing over to completeRead.
     */
    @Override
    public void write(OutputStream out, T value) throws IOException {

        // Field order on the wire is service ID then control group; readUnchecked relies on it.
        EncodedDataCodec.writeInt32(out, value.getServiceId());
        controlGroupSerialiser.write(out, value.getControlGroup());
    }

    @Override
    public final T readUnchecked(InputStream in) throws IOException {
        // Final so every subclass reads the common prefix in the same order; extra fields come
        // from completeRead.
        final int serviceId = EncodedDataCodec.readInt32(in);
        final ControlGroup group = controlGroupSerialiser.read(in);

        // The stream is positioned just after the group, so completeRead must read exactly what
        // the subclass write appended.
        return completeRead(in, serviceId, group);
    }

    /**
     * Read the remaining information e.g. sub-class specific.
     *
     * @param in input stream
     * @param serviceId service ID
     * @param group control group
     * @return instance
     * @throws IOException on error reading from input stream
     */
    protected abstract T completeRead(
        InputStream in,
        int serviceId,
        ControlGroup group) throws IOException;
}
