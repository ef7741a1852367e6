package com.dortaria.diffusion.datatype.recordv2;

import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.datatype.recordv2.schema.Schema;
import com.dortaria.diffusion.datatype.recordv2.schema.SchemaBuilder;
import com.dortaria.diffusion.datatype.recordv2.schema.SchemaParseException;

/**
 * An instance of this data type is available to client applications
 * via {@link DataTypes#recordV2()}.
 * <P>
 * This data type is concerned with reading, writing,
 * and manipulating instances of type {@link RecordV2}.
 */
public interface RecordV2DataType extends DataType<RecordV2> {

    /**
     * Redeclared here with RecordV2 as the value type, so callers of this interface need no cast.
     */
    @Override
    DeltaType<RecordV2, BinaryDelta> binaryDeltaType();

    /**
     * Reads length bytes from offset as one value. Throws IndexOutOfBoundsException when that
     * range lies outside in.
     */
    @Override
    RecordV2 readValue(byte[] in, int offset, int length) throws IndexOutOfBoundsException;

    /**
     * Reads the whole array as one RecordV2 value.
     */
    @Override
    RecordV2 readValue(byte[] in);

    /**
     * Parses a {@link Schema} from the Json-formatted supplied {@link String}
     *
     * @param json the String containing the JSON to parse.
     * @return a {@link Schema} object representing the schema
     * @throws SchemaParseException if the json cannot be parsed
     */
    Schema parseSchema(String json) throws SchemaParseException;

    /**
     * Returns a builder for RecordV2 values.
     *
     * @return a {@link RecordV2Builder} for building RecordV2s.
     */
    RecordV2Builder valueBuilder();

    /**
     * Get a {@link SchemaBuilder}, for building {@link Schema}s, from scratch or from existing ones.
     *
     * @return a {@link SchemaBuilder} for building {@link Schema}s.
     */
    SchemaBuilder schemaBuilder();

    /**
     * Return a new RecordV2DataType which will perform validation
     * using the given schema.
     *
     * @param schema the schema to enforce
     * @return new RecordV2DataType
     */
    RecordV2DataType withSchema(Schema schema);
}
