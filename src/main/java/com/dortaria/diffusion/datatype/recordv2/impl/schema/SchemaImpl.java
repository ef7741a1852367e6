package com.dortaria.diffusion.datatype.recordv2.impl.schema;

import com.dortaria.diffusion.datatype.recordv2.impl.model.MutableRecordModelImpl;
import com.dortaria.diffusion.datatype.recordv2.model.MutableRecordModel;
import com.dortaria.diffusion.datatype.recordv2.schema.Schema;
import com.dortaria.diffusion.datatype.recordv2.schema.SchemaViolationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link Schema}.
 *
 */
@Immutable
public final class SchemaImpl implements Schema {
    /**
     * The records comprising this schema, keyed by record name.
     */
    private final Map<String, RecordImpl> theRecords;

    /**
     * The first record defined within this schema.
     */
    private final RecordImpl theFirstRecord;

    /**
     * The last record defined within this schema.
     */
    private final RecordImpl theLastRecord;

    /**
     * Constructor.
     *
     * @param records the records to support. This list must not be null or
     *        empty
     */
    SchemaImpl(List<RecordImpl> records) {
        // Records are kept in declaration order. Names are unique because the builder rejects
        // duplicate record names.
        theRecords = new LinkedHashMap<>();
        for (final RecordImpl record : records) {
            theRecords.put(record.getName(), record);
        }

        // The list must not be empty; build() rejects a schema with no records before getting
        // here.
        theFirstRecord = records.get(0);
        theLastRecord = records.get(records.size() - 1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Record> getRecords() {
        // A copy is returned, so callers cannot change this schema's records through it.
        return new ArrayList<>(theRecords.values());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MutableRecordModel createMutableModel() {
        return new MutableRecordModelImpl(this);
    }

    /**
     * @return the records held by this schema, in order
     */
    public Collection<RecordImpl> records() {
        // This is the map's own view, not a copy; removing through it would change this schema.
        return theRecords.values();
    }

    /**
     * Get the record with the given name.
     *
     * @param name the name of the record to get. This cannot be null
     * @return the record
     * @throws SchemaViolationException if there is no record with the given
     *         name
     */
    public RecordImpl getRecord(String name) throws SchemaViolationException {
        final RecordImpl record = theRecords.get(Objects.requireNonNull(name));
        if (record == null) {
            throw new SchemaViolationException(
                "Record '" + name + "' is not known");
        }
        return record;
    }

    /**
     * @return the first record in this schema
     */
    public RecordImpl firstRecord() {
        return theFirstRecord;
    }

    /**
     * @return the last record in this schema
     */
    public RecordImpl lastRecord() {
        return theLastRecord;
    }

    /**
     * Create a list of default model values. There will be one list entry for
     * each of a record's minimum occurrences, where the entry is the list of
     * default values for that record's fields, using each field's default
     * model value.
     *
     * @return a string representation of this schema, using the default model
     *         values for the records and their fields
     */
    public List<List<String>> createModel() {
        // A record with min 0 contributes no entries. The first occurrence uses the record's list
        // itself and each further occurrence gets its own copy, so editing one occurrence never
        // changes another. For example, min 3 over ["0"] gives three separate lists.
        final List<List<String>> model = new ArrayList<>(theRecords.size());
        for (final RecordImpl record : theRecords.values()) {
            final List<String> recordValue = record.createModel();
            final int min = record.getMin();
            if (min > 0) {
                model.add(recordValue);
                for (int ii = 1; ii < min; ++ii) {
                    model.add(new ArrayList<>(recordValue));
                }
            }
        }
        return model;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Both hashCode and equals depend only on the record map's contents, which keeps them
        // consistent.
        return theRecords.hashCode();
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
        final SchemaImpl other = (SchemaImpl)obj;
        return theRecords.equals(other.theRecords);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(200);
        sb.append("Schema [Records=").append(theRecords);

        sb.append(']');
        return sb.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String asJSONString() {
        final StringBuilder sb = new StringBuilder(200);
        sb.append("{\"records\":[");

        // Separators and closing brackets are chosen by hasNext, so ']' is written only after a
        // last element. This relies on the schema and every record having at least one entry,
        // which the builder enforces.
        for (final Iterator<Map.Entry<String, RecordImpl>> recordIterator = theRecords.entrySet().iterator();
             recordIterator.hasNext(); ) {
            final RecordImpl record = recordIterator.next().getValue();
            sb.append("{\"name\":\"").append(escape(record.getName())).append("\",");
            // A fixed multiplicity is written as a single "occurs". A variable one is written as
            // "min" and "max", with unlimited written as -1.
            if (record.getMin() == record.getMax()) {
                sb.append("\"occurs\":").append(record.getMin());
            } else {
                sb.append("\"min\":").append(record.getMin())
                .append(",\"max\":").append(record.getMax());
            }
            // fields
            sb.append(",\"fields\":[");
            for (final Iterator<FieldImpl> fieldsIterator = record.fields().iterator();
                 fieldsIterator.hasNext(); ) {
                final FieldImpl field = fieldsIterator.next();
                sb.append("{\"name\":\"").append(escape(field.getName())).append("\",")
                .append("\"type\":\"").append(field.getType()).append("\",");
                if (field.getMin() == field.getMax()) {
                    sb.append("\"occurs\":").append(field.getMin());
                } else {
                    sb.append("\"min\":").append(field.getMin())
                    .append(",\"max\":").append(field.getMax());
                }
                if (field.getType() == Field.Type.DECIMAL) {
                    sb.append(",\"scale\":").append(field.getScale());
                }
                sb.append('}');
                if (fieldsIterator.hasNext()) {
                    sb.append(',');
                } else {
                    sb.append(']');
                }
            }

            sb.append('}');
            if (recordIterator.hasNext()) {
                sb.append(',');
            } else {
                sb.append(']');
            }
        }

        sb.append('}');

        return sb.toString();
    }

    /**
     * Escape backslashes and quotes for use within a JSON string value.
     */
    private static String escape(String string) {
        // Backslashes must be replaced first. In the reverse order, the backslash inserted before
        // each quote would be doubled again. For example, a"b becomes a\"b.
        return string.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
