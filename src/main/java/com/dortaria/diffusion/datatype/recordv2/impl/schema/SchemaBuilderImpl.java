package com.dortaria.diffusion.datatype.recordv2.impl.schema;

import com.dortaria.diffusion.datatype.recordv2.schema.Schema;
import com.dortaria.diffusion.datatype.recordv2.schema.Schema.Field;
import com.dortaria.diffusion.datatype.recordv2.schema.Schema.Record;
import com.dortaria.diffusion.datatype.recordv2.schema.SchemaBuilder;
import com.dortaria.diffusion.datatype.recordv2.schema.SchemaViolationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.NotThreadSafe;

/**
 * Implementation of {@link SchemaBuilder}.
 *
 */
@NotThreadSafe
public final class SchemaBuilderImpl implements SchemaBuilder {
    /**
     * The records of the schema.
     */
    private final List<RecordImpl> theRecords = new ArrayList<>();

    /**
     * The name of the record currently being specified; null indicates no
     * record is being specified.
     */
    private String theRecordName;

    /**
     * The record's minimum multiplicity, if a record is being defined.
     */
    private int theMin;

    /**
     * The record's maximum multiplicity, if a record is being defined.
     */
    private int theMax;

    /**
     * The fields defined for the current record; null indicates no record is
     * being defined.
     */
    private List<FieldImpl> theFields = null;

    /**
     * Constructor.
     */
    public SchemaBuilderImpl() {
        super();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SchemaBuilder record(String name) throws SchemaViolationException {
        return record(name, 1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SchemaBuilder record(String name, int occurs)
        throws SchemaViolationException {

        // The checks run before newRecord, so a rejected call leaves the current record open and
        // unchanged.
        checkRecordAllowed(name);
        checkOccurs(name, occurs);
        newRecord(name, occurs, occurs);

        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SchemaBuilder record(String name, int min, int max)
        throws SchemaViolationException {

        checkRecordAllowed(name);
        checkMultiplicity(name, min, max);
        newRecord(name, min, max);

        return this;
    }

    /**
     * Check that a new record is allowed, given the specified name.
     *
     * @param name the name of the record. This cannot be null
     * @throws SchemaViolationException if the specified name is not allowed,
     *         or if there is a variable multiplicity record currently being
     *         defined
     */
    private void checkRecordAllowed(String name) throws SchemaViolationException {
        Objects.requireNonNull(name);

        // This catches a clash with the record still being defined, which is not yet in
        // theRecords. After addRecord, theRecordName is null, and equals(null) is false.
        if (name.equals(theRecordName)) {
            throw new SchemaViolationException("Duplicate record name " + name);
        }
        if (!theRecords.isEmpty()) {
            for (final Record aRecord : theRecords) {
                if (aRecord.getName().equals(name)) {
                    throw new SchemaViolationException("Duplicate record name " + name);
                }
            }
        }

        // No record may follow a variable one. The next record's start index is the previous index
        // plus its max, which is only a fixed count when min equals max.
        if (theFields != null && theMin != theMax) {
            throw new SchemaViolationException(
                "Record '" + name
                + "' not allowed after variable multiplicity record '"
                + theRecordName + "'");
        }
    }

    /**
     * Create a new record with the given name.
     *
     * @param name the name. This must not be null
     * @param min the minimum multiplicity
     * @param max the maximum multiplicity. Must be
     *        greater than or equal to the minimum multiplicity; -1 indicates
     *        unlimited multiplicity
     * @throws SchemaViolationException if the previous record has no fields
     */
    private void newRecord(String name, int min, int max)
        throws SchemaViolationException {
        // The pending record is stored first. If it has no fields this throws, and the new record
        // is not started.
        if (theFields != null) {
            addRecord();
        }

        theRecordName = name;
        theMin = min;
        theMax = max;
        theFields = new ArrayList<>();
    }

    /**
     * Add the current record to the list of records.
     *
     * @throws SchemaViolationException if no fields have been defined for the
     *         record
     */
    private void addRecord() throws SchemaViolationException {
        if (theFields.isEmpty()) {
            throw new SchemaViolationException(
                "No fields specified for record " + theRecordName);
        }

        final int index;
        if (theRecords.isEmpty()) {
            index = 0;
        } else {
            final RecordImpl lastRecord = theRecords.get(theRecords.size() - 1);
            // The previous record always has a fixed multiplicity, so its max is its occurrence
            // count. For example, a first record occurring 2 times at index 0 puts the next record
            // at 2.
            index = lastRecord.getIndex() + lastRecord.getMax();
        }

        theRecords.add(new RecordImpl(theRecordName, theMin, theMax, index, theFields));

        // Ready for the next one
        theRecordName = null;
        theMin = 0;
        theMax = 0;
        // A null theFields is the "no current record" marker tested by newRecord, build,
        // checkRecordAllowed and checkAddFieldAllowed.
        theFields = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SchemaBuilder string(String name) throws SchemaViolationException {
        return string(name, 1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SchemaBuilder string(String name, int occurs)
        throws SchemaViolationException {

        checkAddFieldAllowed(name);

        checkOccurs(name, occurs);

        theFields.add(new FieldImpl(name, Field.Type.STRING, occurs, occurs,
            0, fieldIndex()));

        return this;
    }

    /**
     * @return the index of the first value in the list of values for the
     *         current field being defined
     */
    int fieldIndex() {
        // This is called before the new field is added, so the last entry is the previous field.
        // That field's max is a fixed count, because no field may follow a variable one. A field
        // occurring 2 times at index 0 puts the next field at 2.
        if (theFields.isEmpty()) {
            return 0;
        } else {
            final FieldImpl lastField = theFields.get(theFields.size() - 1);

            return lastField.getIndex() + lastField.getMax();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SchemaBuilder string(String name, int min, int max)
        throws SchemaViolationException {

        checkAddFieldAllowed(name);
        checkMultiplicity(name, min, max);

        theFields.add(new FieldImpl(name, Field.Type.STRING, min, max, 0,
            fieldIndex()));

        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SchemaBuilder integer(String name) throws SchemaViolationException {
        return integer(name, 1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SchemaBuilder integer(String name, int occurs)
        throws SchemaViolationException {

        checkAddFieldAllowed(name);
        checkOccurs(name, occurs);

        theFields.add(new FieldImpl(name, Field.Type.INTEGER, occurs, occurs,
            0, fieldIndex()));

        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SchemaBuilder integer(String name, int min, int max)
        throws SchemaViolationException {

        checkAddFieldAllowed(name);
        checkMultiplicity(name, min, max);

        theFields.add(new FieldImpl(name, Field.Type.INTEGER, min, max, 0,
            fieldIndex()));

        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SchemaBuilder decimal(String name, int scale)
        throws SchemaViolationException {

        return decimal(name, scale, 1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SchemaBuilder decimal(String name, int scale, int occurs)
        throws SchemaViolationException {

        checkAddFieldAllowed(name);
        checkScale(name, scale);
        checkOccurs(name, occurs);

        theFields.add(new FieldImpl(name, Field.Type.DECIMAL, occurs, occurs,
            scale, fieldIndex()));

        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SchemaBuilder decimal(String name, int scale, int min, int max)
        throws SchemaViolationException {

        checkAddFieldAllowed(name);
        checkScale(name, scale);
        checkMultiplicity(name, min, max);

        theFields.add(new FieldImpl(name, Field.Type.DECIMAL, min, max, scale,
            fieldIndex()));

        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Schema build() throws SchemaViolationException {
        // The record still being defined is stored here; this fails if it has no fields.
        if (theFields != null) {
            addRecord();
        }

        // This is reached only when record() was never called.
        if (theRecords.isEmpty()) {
            throw new SchemaViolationException("Schema has no records");
        }

        return new SchemaImpl(theRecords);
    }

    /**
     * Does the name and state allow another field to be added to the current
     * record.
     *
     * @param name the name of the field to be added
     * @throws SchemaViolationException if the specified name is not allowed,
     *         or if there is a variable multiplicity field currently defined
     */
    private void checkAddFieldAllowed(String name) throws SchemaViolationException {
        Objects.requireNonNull(name);

        // Fields can only be added after a record() call has opened a record.
        if (theFields == null) {
            throw new SchemaViolationException(
                "Cannot add field " + name + " as there is no current record");
        }

        if (!theFields.isEmpty()) {
            for (final Field aField : theFields) {
                if (aField.getName().equals(name)) {
                    throw new SchemaViolationException("Duplicate field name " + name);
                }
            }

            // Only the last field needs checking, since nothing is accepted after a variable
            // field. The position of any later field would otherwise depend on how many values the
            // variable one holds.
            final Field lastField = theFields.get(theFields.size() - 1);
            if (lastField.isVariable()) {
                throw new SchemaViolationException(
                    "Field '" + name
                    + "' not allowed after variable multiplicity field '"
                    + lastField.getName() + "'");
            }
        }
    }

    /**
     * Check the given scale value for a field of the given name.
     *
     * @param name the name of the field denoted by this scale
     * @param scale the scale
     * @throws SchemaViolationException if this scale is not a valid scale value
     */
    private static void checkScale(String name, int scale) throws SchemaViolationException {
        // A decimal needs at least one decimal place, so a scale of 0 is rejected.
        if (scale < 1) {
            throw new SchemaViolationException(
                "'" + name + "' has invalid 'scale' value '" + scale + "'");
        }
    }

    /**
     * Check the given occurs value for a field or record of the given name.
     *
     * @param name the name of the field or record denoted by this occurs
     * @param occurs the occurs value
     * @throws SchemaViolationException if this occurs value is not valid
     */
    private static void checkOccurs(String name, int occurs) throws SchemaViolationException {
        // An occurs of 0 is rejected; the min/max form is the way to make something optional.
        if (occurs < 1) {
            throw new SchemaViolationException("'" + name + "' has invalid 'occurs' value '"
                + occurs + "'");
        }
    }

    /**
     * Check the given multiplicity values for a field or record of the given
     * name.
     *
     * @param name the name of the field or record denoted by this multiplicity
     * @param min the minimum multiplicity
     * @param max the maximum multiplicity
     * @throws SchemaViolationException if this multiplicity is not valid
     */
    private static void checkMultiplicity(String name, int min, int max)
        throws SchemaViolationException {

        // A min of 0 is allowed. A max of -1 means unlimited; otherwise max must be at least 1 and
        // at least min. So (0, -1) and (2, 2) pass, while (2, 1) and (0, 0) are rejected.
        if (min < 0) {
            throw new SchemaViolationException("'" + name
                + "' has invalid 'min' value '" + min + "'");
        }
        if (max != -1 && (max < 1 || max < min)) {
            throw new SchemaViolationException("'" + name
                + "' has invalid 'max' value '" + max + "'");
        }
    }
}
