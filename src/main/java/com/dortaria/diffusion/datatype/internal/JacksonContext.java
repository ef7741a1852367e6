/*
 * Holds shared Jackson factories for CBOR and JSON and creates parsers and generators from them.
 * Every generator has AUTO_CLOSE_TARGET disabled, so closing a generator leaves the caller's
 * output stream open. The to-string factory writes field names unquoted and does not close open
 * structures automatically.
 */
package com.dortaria.diffusion.datatype.internal;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;
import com.fasterxml.jackson.dataformat.cbor.CBORGenerator;
import com.fasterxml.jackson.dataformat.cbor.CBORParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

@Immutable
public final class JacksonContext {
	
	private JacksonContext() {}
	
	private static final CBORFactory CBOR_FACTORY = new CBORFactory();
	public static final JsonFactory JSON_FACTORY = new JsonFactory();
	private static final JsonFactory TO_STRING_JSON_FACTORY = new JsonFactory()
		.disable(JsonGenerator.Feature.QUOTE_FIELD_NAMES)
		.disable(JsonGenerator.Feature.AUTO_CLOSE_JSON_CONTENT);

	/**
	 * An IOException while parsing an in-memory array is rethrown as AssertionError, whereas the
	 * InputStream overload passes IOException on to its caller.
	 */
	public static CBORParser createCBORParser(byte[] bytes, int offset, int length) {
		try {
			return CBOR_FACTORY.createParser(bytes, offset, length);
		}
		catch (IOException e) {
			throw new AssertionError(e);
		}
	}
	public static CBORParser createCBORParser(InputStream in) throws IOException {
		return CBOR_FACTORY.createParser(in);
	}

	public static JsonGenerator createJsonGenerator(OutputStream out) {
		return createGenerator(JSON_FACTORY, out);
	}

	public static JsonGenerator createJsonGeneratorForToString(OutputStream out) {
		return createGenerator(TO_STRING_JSON_FACTORY, out);
	}

	public static CBORGenerator createCborGenerator(OutputStream out) {
		// The cast holds because a CBORFactory creates CBORGenerator instances.
		return (CBORGenerator)createGenerator(CBOR_FACTORY, out);
	}

	private static JsonGenerator createGenerator(JsonFactory factory, OutputStream out) {
		try {
			return factory.createGenerator(out)
				.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
		}
		catch (IOException e) {
			throw new AssertionError(e);
		}
	}
}
