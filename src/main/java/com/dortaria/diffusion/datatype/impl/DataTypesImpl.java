/*
 * Holds one instance of each of six data type implementations, created once per factory, and every
 * accessor returns the same object on each call. getByName and getByClass map a type name or a
 * value class onto those same fields. Each lookup throws IllegalArgumentException when nothing
 * matches.
 */
package com.dortaria.diffusion.datatype.impl;

import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.binary.Binary;
import com.dortaria.diffusion.datatype.binary.BinaryDataType;
import com.dortaria.diffusion.datatype.binary.impl.BinaryDataTypeImpl;
import com.dortaria.diffusion.datatype.json.JSON;
import com.dortaria.diffusion.datatype.json.JSONDataType;
import com.dortaria.diffusion.datatype.json.impl.JSONDataTypeImpl;
import com.dortaria.diffusion.datatype.primitive.impl.DoubleDataTypeImpl;
import com.dortaria.diffusion.datatype.primitive.impl.Int64DataTypeImpl;
import com.dortaria.diffusion.datatype.primitive.impl.StringDataTypeImpl;
import com.dortaria.diffusion.datatype.recordv2.RecordV2;
import com.dortaria.diffusion.datatype.recordv2.RecordV2DataType;
import com.dortaria.diffusion.datatype.recordv2.impl.RecordV2DataTypeImpl;

import net.jcip.annotations.Immutable;

/**
 * Implementation of the factory.
 *
 */
@Immutable
public final class DataTypesImpl implements DataTypes {
	/**
	 * Every lookup path returns these final references, so a type fetched by name, by class or
	 * through its accessor is the identical object.
	 */
	private final BinaryDataType binary = new BinaryDataTypeImpl();
	private final JSONDataType json = new JSONDataTypeImpl();
	private final RecordV2DataType recordV2 = new RecordV2DataTypeImpl();
	private final DataType<Double> doubleFloat = new DoubleDataTypeImpl();
	private final DataType<Long> int64 = new Int64DataTypeImpl();
	private final DataType<String> string = new StringDataTypeImpl();

	@Override
	public JSONDataType json() {
		return this.json;
	}

	@Override
	public BinaryDataType binary() {
		return this.binary;
	}

	@Override
	public RecordV2DataType recordV2() {
		return this.recordV2;
	}

	@Override
	public DataType<Double> doubleFloat() {
		return this.doubleFloat;
	}

	@Override
	public DataType<Long> int64() {
		return this.int64;
	}

	@Override
	public DataType<String> string() {
		return this.string;
	}

	@Override
	public DataType<?> getByName(String typeName) {
		// Matching is exact and case-sensitive, so "JSON" or "record-v2" reach the exception. A
		// null typeName throws NullPointerException, as any switch on a null String does.
		switch (typeName) {
		case "json":
			return this.json;
		case "string":
			return this.string;
		case "binary":
			return this.binary;
		case "int64":
			return this.int64;
		case "double":
			return this.doubleFloat;
		case "record_v2":
			return this.recordV2;
		}
	
		throw new IllegalArgumentException("Unknown data type: " + typeName);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <V> DataType<V> getByClass(Class<V> valueType) {
		// The checks run in this order and the first match wins. Each tests whether valueType is
		// the listed class or a subtype of it, so a class implementing JSON resolves to json.
		if (JSON.class.isAssignableFrom(valueType)) {
			return (DataType<V>) this.json;
		}
		if (String.class.isAssignableFrom(valueType)) {
			return (DataType<V>) this.string;
		}
		if (Binary.class.isAssignableFrom(valueType)) {
			return (DataType<V>) this.binary;
		}
		if (Long.class.isAssignableFrom(valueType)) {
			return (DataType<V>) this.int64;
		}
		if (Double.class.isAssignableFrom(valueType)) {
			return (DataType<V>) this.doubleFloat;
		}
		if (RecordV2.class.isAssignableFrom(valueType)) {
			return (DataType<V>) this.recordV2;
		}
		// This compares identity only, so a subtype of Bytes that no earlier check caught does not
		// match here and reaches the exception.
		if (valueType == Bytes.class) {
			return (DataType<V>) this.binary; // Plain Bytes values are handled by the binary data type
		}
		throw new IllegalArgumentException("No data type for " + valueType);
	}
}
