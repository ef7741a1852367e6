package com.dortaria.diffusion.datatype;

import com.dortaria.diffusion.datatype.binary.BinaryDataType;
import com.dortaria.diffusion.datatype.json.JSONDataType;
import com.dortaria.diffusion.datatype.recordv2.RecordV2DataType;

/**
 * A registry of all data types.
 */
public interface DataTypes {

    /**
     * The name for the string datatype
     */
    public static final String  STRING_DATATYPE_NAME = "string";

    /**
     * The name for the JSON datatype
     */
    public static final String  JSON_DATATYPE_NAME = "json";

    /**
     * Name under which the double data type is registered on the server.
     */
    public static final String  DOUBLE_DATATYPE_NAME = "double";

    /**
     * Name under which the 64-bit integer data type is registered on the server.
     */
    public static final String INT64_DATATYPE_NAME = "int64";

    /**
     * Name under which the binary data type is registered; BinaryDataTypeImpl passes the same
     * literal "binary" to its superclass.
     */
    public static final String BINARY_DATATYPE_NAME = "binary";

    /**
     * The name for the Record datatype
     */
    public static final String RECORD_V2_DATATYPE_NAME = "record_v2";

    /**
     * Get the single instance of the JSON datatype.
     * 
     * @return The JSON datatype instance.
     */
    public JSONDataType json();

    /**
     * Get the single instance of the Binary datatype.
     * 
     * @return The binary datatype instance.
     */
    public BinaryDataType binary();

    /**
     * Get the single instance of the Record v2 datatype.
     * 
     * @return The record v2 datatype instance.
     */
    public RecordV2DataType recordV2();

    /**
     * Get the single instance of the Double Float datatype.
     * 
     * @return The Double Float datatype instance.
     */
    public DataType<Double> doubleFloat();

    /**
     * Get the single instance of the Int 64 datatype.
     * 
     * @return The Int 64 datatype instance.
     */
    public DataType<Long> int64();

    /**
     * Get the single instance of the String datatype.
     * 
     * @return The String datatype instance.
     */
    public DataType<String> string();

    /**
     * Get the data type with the given name.
     * 
     * @param name The String name for the data type.
     * @return The data type for the given name.
     * @throws IllegalArgumentException If no data type exists with the given
     * name.
     */
    public DataType<?> getByName(String name);

    /**
     * Get the data type with the given value type.
     * 
     * @param type The value type class for the data type.
     * @return The data type for the given value type.
     * @throws IllegalArgumentException If no data type exists with the given
     * value type.
     */
    public <V> DataType<V> getByClass(Class<V> type);

}
