package com.dortaria.diffusion.datatype.json;

import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.datatype.InvalidDataException;

/**
 * The JSON data type, see {@link JSON}.
 *
 */
public interface JSONDataType extends DataType<JSON> {

	/**
	 * Narrows the return type to JSON; the bytes are taken as CBOR and are not validated here.
	 */
	@Override
	JSON readValue(Bytes bytes);

	@Override
	JSON readValue(byte[] bytes);

	/**
	 * Reads length bytes starting at offset; an out-of-range offset or length raises
	 * IndexOutOfBoundsException.
	 */
	@Override
	JSON readValue(byte[] bytes, int offset, int length) throws IndexOutOfBoundsException;

	/**
	 * Make a JSON value from a JSON String.
	 */
	JSON fromJsonString(String value) throws InvalidDataException;

	/**
	 * Deltas are computed over the CBOR bytes, not the JSON text.
	 */
	@Override
	DeltaType<JSON, BinaryDelta> binaryDeltaType();
}
