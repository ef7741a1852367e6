/*
 * Writes a Conjunction as a collection of its member constraints, each encoded by the given
 * UpdateConstraintSerialiser. readUnchecked reads them back into an ArrayList, in order, and
 * builds a new Conjunction from it. Member order is kept on the wire, so the result compares equal
 * to the value that was written.
 */
package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import net.jcip.annotations.Immutable;

/**
 * {@link InternalSerialiser} implementation for {@link Conjunction}.
 *
 */
@Immutable
final class ConjunctionSerialiser extends AbstractSerialiser<Conjunction> {

    private final UpdateConstraintSerialiser constraintSerialiser;

    /**
     * Constructor.
     *
     * @param constraintSerialiser the serialiser to serialise the underlying individual constraints.
     */
    ConjunctionSerialiser(UpdateConstraintSerialiser constraintSerialiser) {
        this.constraintSerialiser = constraintSerialiser;
    }

    @Override
    public void write(OutputStream out, Conjunction data) throws IOException {
        writeCollection(out, constraintSerialiser, data.getConstraints());
    }

    @Override
    protected Conjunction readUnchecked(InputStream in) throws IOException {
        // ArrayList::new supplies the target collection, and the collection constructor then
        // copies it into the array.
        return new Conjunction(readCollection(in, ArrayList::new, constraintSerialiser));
    }

}
