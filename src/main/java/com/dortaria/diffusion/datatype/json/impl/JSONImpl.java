/*
 * Holds one JSON value as a CBOR-encoded slice of a byte array and provides diffing, patching,
 * validation and text conversion over it. Binary diffs and patches go through one shared
 * BinaryDeltaType. diff builds the binary delta first and then derives a structural JSONDelta from
 * it and the two values. Text output re-encodes the CBOR through Jackson generators, and validate
 * walks every token to check for one complete root value.
 */
package com.dortaria.diffusion.datatype.json.impl;

import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.internal.AbstractBytes;
import com.dortaria.diffusion.datatype.internal.BinaryDeltaType;
import com.dortaria.diffusion.datatype.internal.InternalBinaryDelta;
import com.dortaria.diffusion.datatype.internal.JacksonContext;
import com.dortaria.diffusion.datatype.json.JSON;
import com.dortaria.diffusion.datatype.json.JSONDelta;
import com.dortaria.diffusion.utils.CharsetUtils;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.dataformat.cbor.CBORParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import net.jcip.annotations.Immutable;

/**
 * A {@link JSON} value implementation, represented by a CBOR sub-value.
 *
 */
@Immutable
public final class JSONImpl extends AbstractBytes implements JSON {

	/**
	 * Gives BinaryDeltaType a way to build JSONImpl results from bytes and the casts between JSON
	 * and JSONImpl.
	 */
	private static final BinaryDeltaType<JSON, JSONImpl> BINARY_DELTA_TYPE =
		new BinaryDeltaType<>(
			JSONImpl::new,
			JSONImpl.class::cast,
			JSON.class::cast);

	/**
	 * The value is the length bytes of the array starting at offset.
	 */
	public JSONImpl(byte bytes[], int offset, int length) {
		super(bytes, offset, length);
	}

	@Override
	public InternalBinaryDelta binaryDiff(JSON previous) {
		return BINARY_DELTA_TYPE.diff(previous, this);
	}
	
	@Override
	public JSONImpl apply(BinaryDelta delta) {
		return (JSONImpl)BINARY_DELTA_TYPE.apply(this, delta);
	}

	@Override
	public JSONDelta diff(JSON previous) {
		InternalBinaryDelta binaryDiff = binaryDiff(previous);
		// previous is cast to JSONImpl, so another JSON implementation throws ClassCastException.
		return new JSONDeltaImpl((JSONImpl)previous, this, binaryDiff);
	}

	@Override
	public String toJsonString() {
		return CharsetUtils.bytesUTF8ToString(toJsonUTF8(bytes(), offset(), length()));
	}

	/**
	 * Also used by JSONDataTypeImpl for the MQTT UTF-8 conversion.
	 */
	static byte[] toJsonUTF8(byte[] bs, int offset, int length) {
		CBORParser parser = JacksonContext.createCBORParser(bs, offset, length);
		ByteArrayOutputStream baos;
		try {
			if (parser.nextToken() == null) {
				throw new InvalidDataException("No CBOR data item found");
			}
			// Twice the CBOR length is only an initial capacity; the stream grows as needed.
			baos = new ByteArrayOutputStream(length * 2);
			JsonGenerator g = JacksonContext.createJsonGenerator(baos);
			g.copyCurrentStructure(parser);
			g.close();
			// Trailing bytes after one complete item, such as two concatenated CBOR values, are
			// rejected.
			if (parser.nextToken() != null) {
				throw new InvalidDataException("CBOR contains more than one value");
			}
		}
		catch (IOException e) {
			throw new InvalidDataException(e);
		}
		return baos.toByteArray();
	}

	@Override
	public JSON validate() {
		CBORParser parser = JacksonContext.createCBORParser(bytes(), offset(), length());
		try {
			if (parser.nextToken()==null) {
				throw new InvalidDataException("No CBOR data item found");
			}
			// A root value leaves the parser in root context once, on a scalar or on a structure's
			// closing token, so a second such token means a second value.
			int rootTokens = 0;
			do {
				if (parser.getParsingContext().inRoot()) {
					if (rootTokens>0) {
						throw new InvalidDataException("CBOR contains more than one value");
					}
					++rootTokens;
				}
			}
			while(parser.nextToken()!=null);
		}
		catch (IOException e) {
			throw new InvalidDataException(e);
		}
		// A structure cut off before its end leaves the context inside it.
		if (!parser.getParsingContext().inRoot()) {
			throw new InvalidDataException("CBOR structure not closed");
		}
		return this;
	}
	
	@Override
	public String toString() {
		// The preview stops once parsing passes byte 80 of the CBOR, so large values show only
		// their start.
		final int maxTokenStart = 80;
		ByteArrayOutputStream baos = new ByteArrayOutputStream(maxTokenStart * 2);
		CBORParser parser = JacksonContext.createCBORParser(bytes(), offset(), length());
		try {
			JsonGenerator g = JacksonContext.createJsonGeneratorForToString(baos);
			do {
				JsonToken t = parser.nextToken();
				if (t == null) {
					break;
				}
				g.copyCurrentEvent(parser);
			} while(parser.getCurrentLocation().getByteOffset() < maxTokenStart);
			g.close();
			return "JSON <" + length() + " bytes> " + CharsetUtils.bytesUTF8ToString(baos.toByteArray());
		} catch (@SuppressWarnings("unused") IOException e) {
			// Malformed CBOR is reported in the returned text instead of propagating the
			// IOException.
			return "Invalid JSON value <" + length() + " bytes>";
		}
	}
}
