/*
 * Builds update constraints for callers. value serialises its argument up front, using the data
 * type registered for the value's runtime class. noValue and noTopic return shared singletons.
 * jsonValue starts an empty partial-JSON constraint that uses the same DataTypes.
 */
package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.datatype.DataTypes;

import java.util.Objects;

/**
 * Factory for {@link UpdateConstraint} instances.
 */
public final class ConstraintFactory implements UpdateConstraint.Factory {

    private final DataTypes dataTypes;

    /**
     * Constructor.
     *
     * @param dataTypes the {@link DataTypes} used to serialise values
     */
    public ConstraintFactory(DataTypes dataTypes) {
        this.dataTypes = dataTypes;
    }

    @Override
    public UpdateConstraint locked(Session.SessionLock lock) {
        return new Locked(lock);
    }

    @Override
    public <V> UpdateConstraint value(V value) {
        // The runtime class selects the data type, so a null value is rejected first with a "value
        // is null" NullPointerException. A String value, for example, is converted by the data
        // type registered for String.
        @SuppressWarnings("unchecked")
        final Class<V> clazz = (Class<V>) Objects.requireNonNull(value, "value is null").getClass();
        return new BinaryValue(dataTypes.getByClass(clazz).toBytes(value));
    }

    @Override
    public UpdateConstraint noValue() {
        return NoValue.get();
    }

    @Override
    public UpdateConstraint noTopic() {
        return NoTopic.get();
    }

    @Override
    public UpdateConstraint.PartialJSON jsonValue() {
        return new PartialJSONImpl(dataTypes);
    }
}
