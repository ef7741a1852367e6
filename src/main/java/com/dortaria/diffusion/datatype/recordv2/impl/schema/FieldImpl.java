package com.dortaria.diffusion.datatype.recordv2.impl.schema;

import com.dortaria.diffusion.datatype.recordv2.schema.Schema.Field;
import com.dortaria.diffusion.datatype.recordv2.schema.SchemaViolationException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link Field}.
 *
 */
@Immutable
public final class FieldImpl implements Field {
    /**
     * The field name.
     */
    private final String theName;

    /**
     * The field type.
     */
    private final Field.Type theType;

    /**
     * The field minimum multiplicity.
     */
    private final int theMin;

    /**
     * The field maximum multiplicity. Can be -1, indicating unlimited
     * multiplicity.
     */
    private final int theMax;

    /**
     * The number of decimal places of precision when treated as decimal.
     */
    private final int theScale;

    /**
     * The index of the first value in the list of values for this field.
     */
    private final int theIndex;

    /**
     * Constructor.
     *
     * @param name the name
     * @param type the type
     * @param min the minimum multiplicity
     * @param max the maximum multiplicity. Can be -1 to indicate unlimited
     *        multiplicity
     * @param scale the scale for decimal fields. Must be zero for any other
     *        type
     * @param index the index of the first value in the list of values for this
     *        field
     */
    FieldImpl(String name, Field.Type type, int min, int max, int scale, int index) {
        theName = name;
        theType = type;
        theMin = min;
        theMax = max;
        theScale = scale;
        theIndex = index;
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
    public Field.Type getType() {
        return theType;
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
     * {@inheritDoc}
     */
    @Override
    public int getScale() {
        return theScale;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isVariable() {
        // A field with max -1 always counts as variable, because the builder never lets min be
        // negative.
        return theMin != theMax;
    }

    /**
     * @return the index of the first value in the list of values for this field
     */
    public int getIndex() {
        return theIndex;
    }

    /**
     * @return the field's model value
     */
    String modelValue() {
        // This is the default value used when building a model. Strings, and any type not listed,
        // default to the empty string.
        switch (theType) {
        case DECIMAL:
            return decimalModelValue();
        case INTEGER:
            return "0";
        case STRING:
            return "";
        default:
            return "";
        }
    }

    /**
     * @return for decimal fields, the field's model value
     */
    private String decimalModelValue() {
        // Scales 1 to 3 are returned as constants. Other scales are built, so scale 5 gives
        // "0.00000". The builder only creates decimal fields with a scale of at least 1, so there
        // is always at least one zero after the point.
        switch (theScale) {
        case 1:
            return "0.0";

        case 2:
            return "0.00";

        case 3:
            return "0.000";

        default:
            // A capacity of theScale + 2 holds "0." plus one zero per decimal place.
            final StringBuilder sb = new StringBuilder(theScale + 2);
            sb.append("0.");
            for (int ii = 0; ii < theScale; ++ii) {
                sb.append('0');
            }
            return sb.toString();
        }
    }

    /**
     * Normalize and validate the given value.
     * <P>
     * Only use the result of the returned string, do not assume the given value
     * to now be normalized.
     *
     * @param value the value to check. This must not be null
     * @return the normalized value
     * @throws SchemaViolationException if the value is not valid for the
     *         field's type
     */
    public String normalize(String value) throws SchemaViolationException {
        // A null value fails here with NullPointerException rather than as a schema violation.
        Objects.requireNonNull(value);

        switch (theType) {
            case DECIMAL:
                try {
                    final BigDecimal d = new BigDecimal(value);
                    // The value is rounded half up to exactly the field's scale. With scale 2,
                    // "1.005" becomes "1.01" and "1.5" becomes "1.50", so values that differ only
                    // in trailing zeros normalize to the same string.
                    return d.setScale(theScale, RoundingMode.HALF_UP).toString();
                } catch (final NumberFormatException ex) {
                    throw new SchemaViolationException(
                        "Invalid decimal value " + value, ex);
                }

            case INTEGER:
                try {
                    // The round trip through int gives a canonical form: "+7" and "007" both
                    // become "7". Text outside the int range fails to parse and is reported as a
                    // schema violation.
                    final int i = Integer.parseInt(value);
                    return Integer.toString(i);
                } catch (final NumberFormatException ex) {
                    throw new SchemaViolationException(
                        "Invalid integer value " + value, ex);
                }

            case STRING:
                return value;

            default:
                return "";
        }
    }

    /**
     * Convert the given relative index to an absolute index.
     *
     * @param index the index relative to the field. Must not be negative and
     *        never be greater than the field max - 1
     * @return the absolute index
     * @throws IndexOutOfBoundsException if the given index is not valid for
     *         this field
     */
    public int getAbsoluteIndex(int index) {
        // An unlimited field accepts any non-negative index. For example, with theIndex 3 and max
        // 2, relative indexes 0 and 1 map to 3 and 4, and 2 is rejected.
        if (index < 0 || (theMax != -1 && index > theMax - 1)) {
            throw new IndexOutOfBoundsException(
                "Invalid index '" + index + "' for field '" + theName + "'");
        }
        return theIndex + index;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // This hashes the same six attributes that equals compares, which keeps hashing consistent
        // with equality.
        return Objects.hash(theName, theType, theMin, theMax, theScale, theIndex);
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
        final FieldImpl other = (FieldImpl)obj;
        return theName.equals(other.theName)
               && theType == other.theType
               && theMin == other.theMin
               && theMax == other.theMax
               && theScale == other.theScale
               && theIndex == other.theIndex;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(50);
        sb.append("Field [Name=").append(theName)
          .append(", Type=").append(theType);
        // A fixed multiplicity prints a single Occurs value. Scale is shown only for decimal
        // fields.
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
        if (theType == Field.Type.DECIMAL) {
            sb.append(", Scale=").append(theScale);
        }
        sb.append(']');
        return sb.toString();
    }
}
