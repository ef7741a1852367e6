/*
 * Immutable constraint on a JSON value. It records pointers that must hold given values, stored as
 * serialised bytes, and pointers that must be absent. with and without never modify the receiver:
 * each copies both collections, adjusts them and returns a new instance. These two methods keep
 * each pointer in at most one of the two collections. The DataTypes is carried only to serialise
 * new values and plays no part in equals or hashCode.
 */
package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.internal.AbstractDataType;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.io.bytes.ArrayIBytes;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Constrains that the current JSON value meets the conditions.
 *
 */
@Immutable
public final class PartialJSONImpl implements UpdateConstraint.PartialJSON {

    private final DataTypes dataTypes;
    private final Map<String, ArrayIBytes> withValues;
    private final Set<String> withoutValues;

    /**
     * Constructor.
     *
     * @param dataTypes the {@link DataTypes} to serialise the new values with
     */
    public PartialJSONImpl(DataTypes dataTypes) {
        // Starts with an empty map and set, so the constraint has no conditions.
        this(dataTypes, new HashMap<>(), new HashSet<>());
    }

    /**
     * Constructor.
     *
     * @param dataTypes the {@link DataTypes} to serialise the new values with
     * @param withValues bytes for each with value
     * @param withoutValues the pointers
     */
    public PartialJSONImpl(DataTypes dataTypes, Map<String, ArrayIBytes> withValues, Set<String> withoutValues) {
        // The given map and set are stored without copying, and the getters return unmodifiable
        // views over these same objects.
        this.dataTypes = dataTypes;
        this.withValues = withValues;
        this.withoutValues = withoutValues;
    }

    /**
     * @return an unmodifiable view of the with-values
     */
    public Map<String, ArrayIBytes> getWithValues() {
        return Collections.unmodifiableMap(withValues);
    }

    /**
     * @return an unmodifiable view of the without-values
     */
    public Set<String> getWithoutValues() {
        return Collections.unmodifiableSet(withoutValues);
    }

    @Override
    public <V> PartialJSONImpl with(
        String pointer,
        Class<V> valueClass,
        V value) {
        // The parse result is discarded, so the call serves only to reject a pointer JSONPointer
        // cannot parse before any copying starts. The raw string, not a parsed form, becomes the
        // key.
        JSONPointer.parse(Objects.requireNonNull(pointer, "the pointer can't be null"));
        // Only String, Long and Double are accepted. For example, Integer.class throws "the value
        // class must be one of String, Long, or Double but was Integer".
        if (valueClass != String.class &&
            valueClass != Long.class &&
            valueClass != Double.class) {
            throw new IllegalArgumentException(
                "the value class must be one of String, Long, or Double but was " +
                valueClass.getSimpleName());
        }
        final Map<String, ArrayIBytes> newWithValues = new HashMap<>(withValues);
        // The raw cast lets toBytes accept a V and return ArrayIBytes for the classes allowed
        // above.
        @SuppressWarnings("unchecked")
        final AbstractDataType<V, ? extends ArrayIBytes> dataType = (AbstractDataType) dataTypes.getByClass(valueClass);
        newWithValues.put(pointer, dataType.toBytes(value));
        final Set<String> newWithoutValues = new HashSet<>(withoutValues);
        // Removing the pointer from the without set lets a later with override an earlier without.
        // For example, without("/a").with("/a", Long.class, 1L) leaves "/a" only in the with map.
        newWithoutValues.remove(pointer);
        return new PartialJSONImpl(dataTypes, newWithValues, newWithoutValues);
    }

    @Override
    public PartialJSONImpl without(String pointer) {
        JSONPointer.parse(Objects.requireNonNull(pointer, "the pointer can't be null"));
        final Map<String, ArrayIBytes> newWithValues = new HashMap<>(withValues);
        // The mirror of with: a later without drops any value recorded for the same pointer, so
        // the pointer is then required to be absent.
        newWithValues.remove(pointer);
        final Set<String> newWithoutValues = new HashSet<>(withoutValues);
        newWithoutValues.add(pointer);
        return new PartialJSONImpl(dataTypes, newWithValues, newWithoutValues);
    }

    @Override
    public UpdateConstraint and(UpdateConstraint other) {
        return new Conjunction(this, other);
    }

    @Override
    public String toString() {
        return "PartialJSON[with=" + withValues + ", without=" + withoutValues + ']';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final PartialJSONImpl that = (PartialJSONImpl) o;

        // dataTypes is left out, so two constraints with the same conditions are equal even when
        // built with different DataTypes. The map comparison depends on ArrayIBytes equality.
        return withValues.equals(that.withValues) && withoutValues.equals(that.withoutValues);

    }

    @Override
    public int hashCode() {
        // Combines the hashes of the same two fields used by equals, so equal instances share a
        // hash code.
        int result = withValues.hashCode();
        result = 31 * result + withoutValues.hashCode();
        return result;
    }

}
