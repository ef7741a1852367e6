/*
 * Registers the JSON data type with its shared base class, holding each value as CBOR inside a
 * JSONImpl, and turns JSON text into that CBOR form. fromJsonString parses the text with Jackson,
 * copies exactly one value through a CBOR generator and passes the bytes to readValue. A single
 * converter is registered, which turns stored CBOR into MQTTUTF8 by rendering it back to JSON
 * UTF-8 text.
 */
package com.dortaria.diffusion.datatype.json.impl;

import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.internal.AbstractDataType;
import com.dortaria.diffusion.datatype.internal.JacksonContext;
import com.dortaria.diffusion.datatype.internal.SupplierFromBytes;
import com.dortaria.diffusion.datatype.json.JSON;
import com.dortaria.diffusion.datatype.json.JSONDataType;
import com.dortaria.diffusion.datatype.mqtt.MQTTUTF8;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;

import net.jcip.annotations.Immutable;

/**
 * Implementation of the JSON data type.
 *
 */
@Immutable
public final class JSONDataTypeImpl extends AbstractDataType<JSON, JSONImpl> implements JSONDataType {
	
	/**
	 * The suppression covers the cast of the toMQTTUTF8 method reference to
	 * SupplierFromBytes<Object>, the type the converter map holds.
	 */
	@SuppressWarnings("unchecked")
	public JSONDataTypeImpl() {
		super(
			"json",
			JSON.class,
			JSONImpl.class,
			JSONImpl::new,
			JSONImpl.class::cast,
			JSON.class::cast,
			Collections.singletonMap(
				MQTTUTF8.class,
				(SupplierFromBytes<Object>)JSONDataTypeImpl::toMQTTUTF8),
			true);
	}
	
	/**
	 * Converts the CBOR slice starting at o with length l into JSON text; malformed CBOR surfaces
	 * as InvalidDataException from toJsonUTF8.
	 */
	private static MQTTUTF8 toMQTTUTF8(byte[] bs, int o, int l) {
		return new MQTTUTF8(JSONImpl.toJsonUTF8(bs, o, l));
	}

	@Override
	public JSON fromJsonString(String json) {
		ByteArrayOutputStream baos;
		try {
			final JsonParser parser = JacksonContext.JSON_FACTORY.createParser(json);
			// Empty or whitespace-only text yields no token and is rejected instead of producing
			// an empty value.
			if (parser.nextToken() == null) {
				throw new InvalidDataException("No JSON value found");
			}
			// The text length only sets the initial buffer capacity; the stream grows as needed.
			baos = new ByteArrayOutputStream(json.length());
			JsonGenerator g = JacksonContext.createCborGenerator(baos);
			// Copies the whole first value, nested content included, leaving the parser on that
			// value's last token.
			g.copyCurrentStructure(parser);
			g.close();
			// Trailing content is rejected: for "1 2" the 1 is copied, then the 2 is found here.
			if (parser.nextToken()!=null) {
				throw new InvalidDataException("Input contains more than one value");
			}				
		}
		catch (IOException e)
		{
			// Jackson parse or write failures are rethrown as InvalidDataException.
			throw new InvalidDataException(e);
		}
		return readValue(baos.toByteArray());
	}

	@Override
	public void validate(JSON value) {
		value.validate();
	}

}
