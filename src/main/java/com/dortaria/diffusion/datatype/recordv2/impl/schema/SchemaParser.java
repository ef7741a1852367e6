/*
 * Turns JSON schema text into a Schema by reading tokens from a Jackson parser and replaying them
 * as calls on a SchemaBuilderImpl. parse expects one top-level object whose "records" array holds
 * record objects. For each record, parseRecord reads its keys, declares the record on the builder,
 * and only then adds the buffered fields through addField. The small helpers each check one
 * expected token and turn malformed input into a SchemaParseException, mostly carrying the
 * parser's location. The JsonFactory is the only instance state, and each parse call creates and
 * uses its own JsonParser.
 */
package com.dortaria.diffusion.datatype.recordv2.impl.schema;

import com.dortaria.diffusion.datatype.recordv2.schema.Schema;
import com.dortaria.diffusion.datatype.recordv2.schema.Schema.Field;
import com.dortaria.diffusion.datatype.recordv2.schema.SchemaBuilder;
import com.dortaria.diffusion.datatype.recordv2.schema.SchemaParseException;
import com.dortaria.diffusion.datatype.recordv2.schema.SchemaViolationException;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.NotThreadSafe;

/**
 * Parsing of JSON format schema into {@link Schema}
 *
 */
@NotThreadSafe
public final class SchemaParser {

    /**
     * The factory is reused by every parse call; each call creates a separate parser from it.
     */
    private final JsonFactory theJsonFactory = new JsonFactory();

    /**
     * Parse JSON schema into {@link Schema}
     *
     * @param json schema
     * @return {@link Schema}
     * @throws SchemaParseException if the schema is invalid
     */
    public Schema parse(String json) throws SchemaParseException {
        JsonParser jsonParser;
        try {
            jsonParser = theJsonFactory.createParser(json);
        } catch(IOException exception) {
            throw new SchemaParseException("Unable to create parser", exception);
        }
        try {
            // This consumes the first token, so anything other than an opening brace fails here,
            // including empty input, where nextToken returns null.
            parseStartObject(jsonParser);
            SchemaBuilder builder = new SchemaBuilderImpl();
            // Only the "records" key is accepted at top level; with no records build() throws,
            // reported as a SchemaParseException.
            while(jsonParser.nextToken() != JsonToken.END_OBJECT) {
                // The loop leaves the parser on a key token, and parseCurrentName rejects an empty
                // or absent name. If "records" appears twice, both arrays are fed into the same
                // builder, which may reject records whose names repeat.
                String name = parseCurrentName(jsonParser);
                if("records".equals(name)) {
                    parseStartArray(jsonParser);
                    // parseRecord checks the token that nextToken lands on and must leave the
                    // parser on that record's closing brace. The next nextToken then moves to the
                    // following element or to the end of the array.
                    while(jsonParser.nextToken() != JsonToken.END_ARRAY) {
                        parseRecord(jsonParser, builder);
                    }
                } else {
                    throw new SchemaParseException("Unrecognised key '" + name + "' at " + jsonParser.getCurrentLocation());
                }
            }
            // The parser is closed once the top-level object ends, so any text after the closing
            // brace is never read.
            jsonParser.close();
            // A SchemaViolationException from build is caught below and rewrapped.
            return builder.build();
        } catch(SchemaParseException | SchemaViolationException exception) {
            // Exceptions from the helpers are wrapped again, so the helper's message becomes the
            // cause and the outer message adds the location at the time of failure.
            throw new SchemaParseException("Parse error at " + jsonParser.getCurrentLocation(), exception);
        } catch(IOException exception) {
            throw new SchemaParseException("IOException at " + jsonParser.getCurrentLocation(), exception);
        }
    }

    /**
     * Parse and build record
     *
     * @param jsonParser
     * @param builder
     * @throws SchemaParseException
     * @throws IOException
     */
    private static void parseRecord(JsonParser jsonParser, SchemaBuilder builder) throws SchemaParseException, IOException {
        // Unlike parseStartObject, this checks the current token without advancing, because the
        // caller's array loop has already moved onto the element.
        if(jsonParser.currentToken() != JsonToken.START_OBJECT) {
            throw new SchemaParseException("Start object expected at " + jsonParser.getCurrentLocation());
        } else {
            String recordName = null;
            // The value -1 means "occurs" was absent, and then min/max are used with their
            // defaults of 1. For example, {"name":"a","min":0,"max":3} becomes record("a", 0, 3),
            // and {"name":"a"} becomes record("a", 1, 1). Any "occurs" value other than -1 makes
            // min and max ignored.
            int occurs = -1;
            int min = 1;
            int max = 1;
            // Fields are buffered so they reach the builder after record() has been called, even
            // when "fields" comes before "name" in the JSON.
            List<FieldDetails> fields = new ArrayList<>();
            while(jsonParser.nextToken() != JsonToken.END_OBJECT) {
                // For a repeated scalar key the last value wins, while a repeated "fields" key
                // appends both arrays.
                String name = parseCurrentName(jsonParser);
                if("name".equals(name)) {
                    recordName = parseString(jsonParser);
                } else if("occurs".equals(name)) {
                    occurs = parseInteger(jsonParser);
                } else if("min".equals(name)) {
                    min = parseInteger(jsonParser);
                } else if("max".equals(name)) {
                    max = parseInteger(jsonParser);
                } else if("fields".equals(name)) {
                    parseStartArray(jsonParser);
                    while(jsonParser.nextToken() != JsonToken.END_ARRAY) {
                        parseField(jsonParser, fields);
                    }
                } else {
                    throw new SchemaParseException("Unrecognised record field '" + name + "' at " + jsonParser.getCurrentLocation());
                }
            }
            // The name is checked only after the whole object has been read, so the error location
            // points at the record's closing brace.
            if(recordName == null) {
                throw new SchemaParseException("Missing record name at " + jsonParser.getCurrentLocation());
            }
            if(occurs != -1) {
                builder.record(recordName, occurs);
            } else {
                // variable record occurs/min/max
                builder.record(recordName, min, max);
            }
            // Fields are added in the order they appeared in the JSON.
            for(FieldDetails field : fields) {
                addField(builder, field);
            }
        }
    }

    /**
     * Holds one field's parsed settings until its record has been declared; an occurs of -1 means
     * min and max apply.
     */
    private static final class FieldDetails {

        private final String name;
        private final Field.Type type;
        private final int occurs;
        private final int min;
        private final int max;
        private final int scale;

        private FieldDetails(String name, Field.Type type, int occurs, int min, int max, int scale) {
            this.name = name;
            this.type = type;
            this.occurs = occurs;
            this.min = min;
            this.max = max;
            this.scale = scale;
        }
    }

    /**
     * Parse field
     *
     * @param jsonParser
     * @param fields
     * @throws SchemaParseException
     * @throws IOException
     */
    private static void parseField(JsonParser jsonParser,
                                   List<FieldDetails> fields) throws SchemaParseException, IOException {
        if(jsonParser.currentToken() != JsonToken.START_OBJECT) {
            throw new SchemaParseException("Start object expected at " + jsonParser.getCurrentLocation());
        } else {
            String fieldName = null;
            // Defaults for absent keys are type STRING, occurs -1 (use min/max), min 1, max 1 and
            // scale 2.
            Field.Type type = Field.Type.STRING;
            int occurs = -1;
            int min = 1;
            int max = 1;
            // The scale is passed on only for DECIMAL fields and has no effect for the other
            // types.
            int scale = 2;
            while(jsonParser.nextToken() != JsonToken.END_OBJECT) {
                String name = parseCurrentName(jsonParser);
                if("name".equals(name)) {
                    fieldName = parseString(jsonParser);
                } else if("occurs".equals(name)) {
                    occurs = parseInteger(jsonParser);
                } else if("min".equals(name)) {
                    min = parseInteger(jsonParser);
                } else if("max".equals(name)) {
                    max = parseInteger(jsonParser);
                } else if("scale".equals(name)) {
                    scale = parseInteger(jsonParser);
                } else if("type".equals(name)) {
                    // The type name is upper-cased before lookup, so "decimal" and "Decimal" both
                    // give DECIMAL.
                    type = parseType(jsonParser);
                } else {
                    throw new SchemaParseException("Unrecognised field key '" + name + "' at " + jsonParser.getCurrentLocation());
                }
            }
            if(fieldName == null) {
                throw new SchemaParseException("Missing field name at " + jsonParser.getCurrentLocation());
            }
            // Nothing is sent to the builder here; addField does that later.
            fields.add(new FieldDetails(
                fieldName,
                type,
                occurs,
                min,
                max,
                scale));
        }
    }

    private static void addField(SchemaBuilder builder, FieldDetails field) {
        // This mirrors the record logic: an explicit occurs takes precedence, and otherwise the
        // min/max pair is used.
        if(field.occurs != -1) {
            // There is a case for each of the three Type constants.
            switch(field.type) {
                case STRING:
                    builder.string(field.name, field.occurs);
                    break;
                case INTEGER:
                    builder.integer(field.name, field.occurs);
                    break;
                case DECIMAL:
                    // The builder takes the scale before the occurrence count.
                    builder.decimal(field.name, field.scale, field.occurs);
                    break;
            }
        } else {
            // variable field occurs/min/max
            switch(field.type) {
                case STRING:
                    builder.string(field.name, field.min, field.max);
                    break;
                case INTEGER:
                    builder.integer(field.name, field.min, field.max);
                    break;
                case DECIMAL:
                    // The builder takes the scale first, then min and max.
                    builder.decimal(field.name, field.scale, field.min, field.max);
                    break;
            }
        }
    }

    private static Field.Type parseType(JsonParser jsonParser) throws SchemaParseException, IOException {
        String typeName = parseString(jsonParser);
        try {
            // An unknown name throws IllegalArgumentException from valueOf, which is reported
            // without a parser location.
            return Field.Type.valueOf(typeName.toUpperCase());
        } catch(IllegalArgumentException | NullPointerException exception) {
            throw new SchemaParseException("Invalid type value '" + typeName + "'");
        }
    }

    /**
     * Start object expected at next token
     *
     * @param jsonParser
     * @throws SchemaParseException
     * @throws IOException
     */
    private static void parseStartObject(JsonParser jsonParser) throws SchemaParseException, IOException {
        // This advances first and then checks, because at the start of parse no token has been
        // read yet.
        if(jsonParser.nextToken() != JsonToken.START_OBJECT) {
            throw new SchemaParseException("Start object expected at " + jsonParser.getCurrentLocation());
        }
    }

    /**
     * Start array expected at next token
     *
     * @param jsonParser
     * @throws SchemaParseException
     * @throws IOException
     */
    private static void parseStartArray(JsonParser jsonParser) throws SchemaParseException, IOException {
        if(jsonParser.nextToken() != JsonToken.START_ARRAY) {
            throw new SchemaParseException("Start array expected at " + jsonParser.getCurrentLocation());
        }
    }

    /**
     * Expecting name at current token
     *
     * @param jsonParser
     * @return name
     * @throws SchemaParseException
     * @throws IOException
     */
    private static String parseCurrentName(JsonParser jsonParser) throws SchemaParseException, IOException {
        // This reads the name tied to the current token; an empty key "" is treated the same as no
        // name.
        String name = jsonParser.getCurrentName();
        if(name != null && name.length() != 0) {
            return name;
        }
        throw new SchemaParseException("Name expected at " + jsonParser.getCurrentLocation());
    }

    /**
     * Expecting string at next token
     *
     * @param jsonParser
     * @return string
     * @throws SchemaParseException
     * @throws IOException
     */
    private static String parseString(JsonParser jsonParser) throws SchemaParseException, IOException {
        // A null from nextToken means the input ended before a value arrived.
        if(jsonParser.nextToken() == null) {
            throw new SchemaParseException("Unexpected end of schema");
        }
        // Jackson returns null here for objects, arrays and JSON null, so those are rejected,
        // while string tokens yield their text.
        String value = jsonParser.getValueAsString();
        if(value == null) {
            throw new SchemaParseException("Unable to parse string value at " + jsonParser.getCurrentLocation());
        }
        return value;
    }

    /**
     * Expecting integer at next token
     *
     * @param jsonParser
     * @return integer
     * @throws SchemaParseException
     * @throws IOException
     */
    private static int parseInteger(JsonParser jsonParser) throws SchemaParseException, IOException {
        if(jsonParser.nextToken() == null) {
            throw new SchemaParseException("Unexpected end of schema");
        }
        // Jackson returns -99 when the token cannot be converted to an int, for example an object
        // or a non-numeric string. A quoted number such as "5" converts to 5. Because -99 marks
        // failure, an actual value of -99 is also rejected.
        int value = jsonParser.getValueAsInt(-99);
        if(value == -99) {
            throw new SchemaParseException("Unable to parse integer value at " + jsonParser.getCurrentLocation());
        }
        return value;
    }
}
