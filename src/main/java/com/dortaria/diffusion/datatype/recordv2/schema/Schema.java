package com.dortaria.diffusion.datatype.recordv2.schema;

import com.dortaria.diffusion.datatype.recordv2.model.MutableRecordModel;

import java.util.List;

/**
 * Schema representation
 *
 * <pre>
 *   Schema
 *    └─ Node (Field/Record)
 *        ├─ Field
 *        └─ Record
 *            └─ Node (Field/Record)
 *                ...
 * </pre>
 *
 * {@link Record} and {@link Field} are both extensions of the
 * {@link Node} interface. This interface provides the basic properties
 * able to be inspected on any of these objects
 *
 * Note: {@link Node#getMin()}, {@link Node#getMax} and {@link Node#isVariable()} will
 * refer to the number of occurrences/index relevant to its parent node
 *
 */
public interface Schema {

    /**
     * Schema is essentially the root node of the schema hierarchy and
     * can hold multiple top level {@link Record} objects
     *
     * @return {@link Record}s
     */
    List<Record> getRecords();

    /**
     * Create a mutable record model
     *
     * @return {@link MutableRecordModel}
     */
    MutableRecordModel createMutableModel();

    /**
     * Output schema in JSON format
     *
     * @return JSON
     */
    String asJSONString();

    /**
     * Node interface providing basic information about the object
     * relative to its parent
     */
    public static interface Node {

        /**
         * Name of field/record
         *
         * @return name
         */
        String getName();

        /**
         * Get min number of occurrences for this node within its parent
         *
         * @return min >= 0
         */
        int getMin();

        /**
         * Get max number of occurrences for this node within its parent
         *
         * @return max
         */
        int getMax();

        /**
         * Is this node of variable occurrence within its parent
         * <p>
         * note: min != max.
         *
         * @return true/false
         */
        boolean isVariable();
    }

    /**
     * Record node interface
     */
    public static interface Record extends Node {

        /**
         * Get record fields
         *
         * @return {@link Field}s
         */
        List<Field> getFields();
    }

    /**
     * Field node interface
     */
    public static interface Field extends Node {

        /**
         * Parsed by upper-casing the JSON "type" value, so constant names must stay upper case to
         * remain reachable from a schema.
         */
        public static enum Type {
            STRING, INTEGER, DECIMAL
        }

        /**
         * Get field type
         *
         * @return {@link Type}
         */
        Type getType();

        /**
         * Gets the number of decimal places in a value of
         * type {@link Type#DECIMAL}
         *
         * @return scale
         */
        int getScale();
    }

}
