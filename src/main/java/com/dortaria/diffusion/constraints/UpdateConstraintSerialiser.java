/*
 * Serialises any UpdateConstraint as a one-byte type identifier followed by a body produced by the
 * serialiser registered for that identifier. The constructor fills two tables for seven constraint
 * types numbered 0 to 6: one maps an implementation class to its identifier, the other maps an
 * identifier to its serialiser. Writing looks up the value's exact runtime class, writes the
 * identifier, then delegates the body. Reading takes the identifier byte and hands the rest of the
 * stream to the matching serialiser.
 */
package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link UpdateConstraint}.
 * <P>
 * This serialiser serialises to a common
 * base form of the {@link UpdateConstraint} interface.
 */
@Immutable
@CommandSerialiser(spec = "update-constraint", valueType = UpdateConstraint.class)
public final class UpdateConstraintSerialiser extends AbstractSerialiser<UpdateConstraint> {

    /**
     *
     * Converter from {@link UpdateConstraint} implementation class
     * to associated internal byte-valued type identifier.
     */
    private final Map<Class<?>, Byte> classToId;

    /**
     * Converter from the type (as a byte) to associated serialiser.
     */
    private final Map<Byte, Serialiser<? extends UpdateConstraint>> idToSerialiser =
            new HashMap<Byte, Serialiser<? extends UpdateConstraint>>();

    /**
     * Constructor.
     *
     * @param dataTypes a {@link DataTypes} instance that is passed to
     * serialisers that specifically understand data types.
     */
    public UpdateConstraintSerialiser(DataTypes dataTypes) {

        // Serialiser set up

        classToId = new HashMap<Class<?>, Byte>();

        UnconstrainedSerialiser unconstrainedSerialiser = new UnconstrainedSerialiser();
        // Each identifier goes into both maps at the same time, and the two must stay in step,
        // since write maps class to byte and read maps the byte back to a serialiser. Renumbering
        // one would make streams written under the old numbering unreadable.
        idToSerialiser.put(Byte.valueOf((byte) 0), unconstrainedSerialiser);
        classToId.put(Unconstrained.class, Byte.valueOf((byte) 0));

        // The conjunction serialiser is built with a reference to this outer serialiser, before
        // the later identifiers are registered.
        ConjunctionSerialiser conjunctionSerialiser = new ConjunctionSerialiser(this);
        idToSerialiser.put(Byte.valueOf((byte) 1), conjunctionSerialiser);
        classToId.put(Conjunction.class, Byte.valueOf((byte) 1));

        BinaryValueSerialiser bvs = new BinaryValueSerialiser();
        idToSerialiser.put((byte) 2, bvs);
        classToId.put(BinaryValue.class, (byte) 2);

        NoValueSerialiser nvs = new NoValueSerialiser();
        idToSerialiser.put((byte) 3, nvs);
        classToId.put(NoValue.class, (byte) 3);

        LockedSerialiser lockedSerialiser = new LockedSerialiser();
        idToSerialiser.put((byte) 4, lockedSerialiser);
        classToId.put(Locked.class, (byte) 4);

        NoTopicSerialiser noTopicSerialiser = new NoTopicSerialiser();
        idToSerialiser.put((byte) 5, noTopicSerialiser);
        classToId.put(NoTopic.class, (byte) 5);

        PartialJSONImplSerialiser partialJSONSerialiser = new PartialJSONImplSerialiser(dataTypes);
        idToSerialiser.put((byte) 6, partialJSONSerialiser);
        classToId.put(PartialJSONImpl.class, (byte) 6);
    }

    @Override
    protected UpdateConstraint readUnchecked(InputStream in) throws IOException {
        byte id = EncodedDataCodec.readByte(in);

        // The byte is boxed for the lookup; any value other than 0 to 6 has no entry and is
        // rejected.
        Serialiser<? extends UpdateConstraint> s = idToSerialiser.get(id);
        if (s == null) {
            throw new IOException("Unknown constraint type");
        }

        return s.read(in);
    }

    @Override
    public void write(OutputStream out, UpdateConstraint value) throws IOException {
        // The lookup uses the exact class, so subclasses or other implementations of a constraint
        // interface are not matched and fail with an IOException.
        Byte type = classToId.get(value.getClass());

        if (type == null) {
            throw new IOException("Unknown constraint type");
        }

        Serialiser s = idToSerialiser.get(type);

        // The type byte goes first so that readUnchecked can pick the serialiser before reading
        // the body.
        EncodedDataCodec.writeByte(out, type);
        s.write(out, value);
    }

}
