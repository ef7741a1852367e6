package com.dortaria.diffusion.datatype.recordv2.impl.schema;

import com.dortaria.diffusion.datatype.recordv2.schema.Schema;
import com.dortaria.diffusion.datatype.recordv2.schema.SchemaViolationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link Schema.Record}.
 *
 */
@Immutable
public final class RecordImpl implements Schema.Record {
    /**
     * The record name.
     */
    private final String theName;

    /**
     * The record minimum multiplicity.
     */
    private final int theMin;

    /**
     * The record maximum multiplicity. Can be -1, indicating unlimited
     * multiplicity.
     */
    private final int theMax;

    /**
     * The index of the first value in the list of values for this record.
     */
    private final int theIndex;

    /**
     * The fields in this record, keyed by field name.
     */
    private final Map<String, FieldImpl> theFields;

    /**
     * The last field in this record.
     */
    private final FieldImpl theLastField;

    /**
     * Constructor.
     *
     * @param name the name
     * @param min the minimum multiplicity
     * @param max the maximum multiplicity. Can be -1 to indicate unlimited
     *        multiplicity
     * @param index the index of the first value in the list of values for this
     *        record
     * @param fields the fields in this record
     */
    RecordImpl(String name, int min, int max, int index, List<FieldImpl> fields) {
        theName = name;
        theMin = min;
        theMax = max;
        theIndex = index;

        // LinkedHashMap keeps the fields in declaration order, which fields(), getFields() and
        // createModel() rely on. Names are unique because the builder rejects duplicate field
        // names.
        theFields = new LinkedHashMap<>();
        for (final FieldImpl field : fields) {
            theFields.put(field.getName(), field);
        }

        // The list must not be empty, or get(-1) throws. The builder never creates a record
        // without fields.
        theLastField = fields.get(fields.size() - 1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return theName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMin() {
        return theMin;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMax() {
        return theMax;
    }

    /**
     * @return true, if this record's multiplicity is variable; a record with
     *         'occurs' will return false, while a record with 'min' and 'max'
     *         will return true
     */
    @Override
    public boolean isVariable() {
        return theMin != theMax;
    }

    /**
     * @return the index of the first value in the list of values for this
     *         record
     */
    public int getIndex() {
        return theIndex;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Schema.Field> getFields() {
        // A copy is returned, so callers cannot change this record's fields through it.
        return new ArrayList<>(theFields.values());
    }

    /**
     * @return the fields, in order
     */
    public Collection<FieldImpl> fields() {
        // This is the map's own view, not a copy; removing through it would change this record.
        return theFields.values();
    }

    /**
     * Create a list of default model values for these fields.
     *
     * @return a string representation of this record, using the default model
     *         values for the fields held by this record. Each field's model
     *         value will be included for the field's minimum multiplicity
     */
    public List<String> createModel() {
        // For example, an integer field with min 2 followed by a decimal field of scale 2
        // occurring once gives ["0", "0", "0.00"]. A field with min 0 contributes nothing.
        final List<String> fields = new ArrayList<>(theFields.size());

        for (final FieldImpl field : theFields.values()) {
            final String value = field.modelValue();
            for (int ii = 0; ii < field.getMin(); ++ii) {
                fields.add(value);
            }
        }

        return fields;
    }

    /**
     * Get the field with the given name.
     *
     * @param name the name of the field to get. This cannot be null
     * @return the field
     * @throws SchemaViolationException if there is no field with the given name
     */
    public FieldImpl getField(String name) throws SchemaViolationException {
        // A null name throws NullPointerException rather than a schema violation.
        final FieldImpl field = theFields.get(Objects.requireNonNull(name));
        if (field == null) {
            throw new SchemaViolationException(
                "Record '" + getName() + "' has no field named '" + name + "'");
        }
        return field;
    }

    /**
     * @return the last field in this record
     */
    public FieldImpl lastField() {
        return theLastField;
    }

    /**
     * Convert the given relative index to an absolute index.
     *
     * @param index the index relative to the record. Must not be negative and
     *        never be greater than the record max - 1
     * @return the absolute index
     * @throws IndexOutOfBoundsException if the given index is not valid for
     *         this record
     */
    public int getAbsoluteIndex(int index) {
        // Same rule as for fields, but here the index counts occurrences of this record. A record
        // at index 2 with max 3 maps relative 0..2 to 2..4.
        if (index < 0 || (theMax != -1 && index > theMax - 1)) {
            throw new IndexOutOfBoundsException(
                "Invalid index '" + index + "' for record '" + theName + "'");
        }
        return theIndex + index;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // The field map is compared by content, so records with equal fields under the same names
        // are equal.
        return Objects.hash(theName, theMin, theMax, theFields, theIndex);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final RecordImpl other = (RecordImpl)obj;
        return theName.equals(other.theName)
               && theMin == other.theMin
               && theMax == other.theMax
               && theFields.equals(other.theFields)
               && theIndex == other.theIndex;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(100);
        sb.append("Record [Name=").append(theName);
        if (theMin == theMax) {
            sb.append(", Occurs=").append(theMin);
        } else {
            sb.append(", Min=").append(theMin)
              .append(", Max=");
            if (theMax == -1) {
                sb.append("Unlimited");
            } else {
                sb.append(theMax);
            }
        }
        sb.append(", Fields=").append(theFields);

        sb.append(']');
        return sb.toString();
    }
}
