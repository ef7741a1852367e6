/*
 * Immutable update constraint holding the exact bytes the current value must match. equals and
 * hashCode depend only on those bytes. and joins it with another constraint into a Conjunction.
 */
package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.datatype.Bytes;

import net.jcip.annotations.Immutable;

/**
 * Constrains that the current value matches the given bytes.
 *
 */
@Immutable
public final class BinaryValue implements UpdateConstraint {

    private final Bytes bytes;

    /**
     * Constructor.
     *
     * @param bytes the bytes
     */
    public BinaryValue(Bytes bytes) {
        this.bytes = bytes;
    }

    /**
     * @return the bytes
     */
    public Bytes getBytes() {
        return bytes;
    }

    @Override
    public UpdateConstraint and(UpdateConstraint other) {
        // Conjunction flattens nested conjunctions and throws if both sides constrain the topic,
        // for example two BinaryValues.
        return new Conjunction(this, other);
    }

    @Override
    public String toString() {
        return "BinaryValue[" + bytes + ']';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final BinaryValue binaryValue = (BinaryValue) o;

        // Delegates to Bytes.equals, so instances built from equal byte content compare equal.
        return bytes.equals(binaryValue.bytes);

    }

    @Override
    public int hashCode() {
        return bytes.hashCode();
    }

}
