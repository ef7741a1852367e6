package com.dortaria.diffusion.datatype.json;

import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.InvalidDataException;

/**
 * A value representing JSON (JavaScript Object Notation) compliant content.
 * <p>
 * This content is not validated: use {@link #validate()} if you need to ensure
 * the content is correct.
 *
 */
public interface JSON extends Bytes {

	/**
	 * Generate a delta to update the specified previous value to this value.
	 */
	public JSONDelta diff(JSON previous) throws InvalidDataException;

	/**
	 * Generate a binary delta to update the specified previous value to this
	 * one.
	 */
	public BinaryDelta binaryDiff(JSON previous) throws InvalidDataException;

	/**
	 * Apply a delta to this value.
	 */
	public JSON apply(BinaryDelta delta) throws InvalidDataException;

	/**
	 * Validate the content of this object.
	 * 
	 * @return A reference to this object.
	 */
	public JSON validate() throws InvalidDataException;

	/**
	 * Convert this content into a JSON String.
	 */
	public String toJsonString() throws InvalidDataException;
}
