/*
 * Tests Record V2 values and schemas. A schema built with the builder must equal one parsed from
 * JSON, and values assembled from records and fields must survive a byte round trip. Validated and
 * mutable models must read and edit values by key. Schemas, values and model edits that break the
 * rules must be rejected. The static SCHEMA has one quote record and up to two row records, and
 * most tests build on it.
 */
package com.dortaria.diffusion.datatype;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.datatype.recordv2.RecordV2;
import com.dortaria.diffusion.datatype.recordv2.RecordV2Builder;
import com.dortaria.diffusion.datatype.recordv2.RecordV2DataType;
import com.dortaria.diffusion.datatype.recordv2.model.MutableRecordModel;
import com.dortaria.diffusion.datatype.recordv2.model.RecordModel;
import com.dortaria.diffusion.datatype.recordv2.schema.Schema;
import com.dortaria.diffusion.datatype.recordv2.schema.SchemaBuilder;
import com.dortaria.diffusion.datatype.recordv2.schema.SchemaParseException;
import com.dortaria.diffusion.datatype.recordv2.schema.SchemaViolationException;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Record V2 schemas, values and models reached through {@link Diffusion#dataTypes()}.
 */
class RecordV2Test {

    private static final RecordV2DataType RECORD_V2 = Diffusion.dataTypes().recordV2();

    /** One "quote" record, then up to two "row" records, each with one or more tags. */
    private static final Schema SCHEMA = RECORD_V2.schemaBuilder()
        .record("quote").string("name").integer("n").decimal("price", 2)
        .record("row", 0, 2).string("tag", 1, -1)
        .build();

    /**
     * Builds one record per inner list, in order.
     */
    private static RecordV2 value(List<List<String>> records) {
        final RecordV2Builder builder = RECORD_V2.valueBuilder();
        records.forEach(builder::addRecord);
        return builder.build();
    }

    @Test
    void schemaBuilderAndParserAgree() {
        // Writing the schema as JSON and parsing it back gives an equal schema.
        assertEquals(SCHEMA, RECORD_V2.parseSchema(SCHEMA.asJSONString()));
        // The hand-written JSON leaves out the type of name and the scale of price, and spells
        // types in either case. It still equals SCHEMA, so the parser's defaults and case handling
        // match the builder.
        assertEquals(SCHEMA, RECORD_V2.parseSchema(
            "{\"records\":[" +
            "{\"name\":\"quote\",\"fields\":[{\"name\":\"name\"},{\"name\":\"n\",\"type\":\"INTEGER\"}," +
            "{\"name\":\"price\",\"type\":\"decimal\",\"occurs\":1}]}," +
            "{\"name\":\"row\",\"min\":0,\"max\":2,\"fields\":[{\"name\":\"tag\",\"min\":1,\"max\":-1}]}]}"));
    }

    @Test
    void valueBuilderRecordsAndFields() {
        // addFields before any addRecord starts the first record, and addRecord() adds an empty
        // record. The last addFields appends d to the record opened with an empty string.
        final RecordV2 value = RECORD_V2.valueBuilder()
            .addFields("a", "b").addRecord("c").addRecord().addRecord("").addFields("d")
            .build();
        final List<List<String>> records = List.of(List.of("a", "b"), List.of("c"), List.of(), List.of("", "d"));
        assertEquals(records, value.asRecords());
        // asFields flattens all records in order, so the empty record adds nothing.
        assertEquals(List.of("a", "b", "c", "", "d"), value.asFields());
        assertEquals(records, RECORD_V2.readValue(RECORD_V2.toBytes(value)).asRecords());
        // A record holding one empty string and a record holding nothing remain distinct values.
        assertEquals(List.of(List.of("")), value(List.of(List.of(""))).asRecords());
        assertEquals(List.of(List.of()), value(List.of(List.of())).asRecords());
    }

    @Test
    void validatedModelReadsValuesByKey() {
        final RecordV2 value = value(List.of(List.of("x", "5", "1.5"), List.of("t1", "t2")));
        // A key may be shortened: price alone resolves to quote, the only record with that field.
        final RecordModel model = value.asValidatedModel(SCHEMA);
        assertEquals("1.5", model.get("price"));
        assertEquals("t2", model.get("row(0).tag(1)"));
        assertEquals("x", model.get("quote", 0, "name", 0));
        // One row record exists, and it holds two tags.
        assertEquals(1, model.recordCount("row"));
        assertEquals(2, model.fieldCount("row", 0, "tag"));
        // Returns normally, since the value meets SCHEMA.
        RECORD_V2.withSchema(SCHEMA).validate(value);
    }

    @Test
    void mutableModelBuildsAValue() {
        final MutableRecordModel model = SCHEMA.createMutableModel();
        // A new model holds the minimum content: one quote record with an empty name, 0 and 0.00,
        // and no rows, since their minimum is zero.
        assertEquals(List.of(List.of("", "0", "0.00")), model.asValue().asRecords());

        // 007 is normalised to 7, and 2.005 is rounded to the two decimal places of price, giving
        // 2.01. The row edits give row 0 the tags t, u and v before removeField drops u.
        // removeRecord then leaves no second row.
        model.set("quote.n", "007").set("price", "2.005").set("name", "z")
            .addRecord().set("row(0).tag", "t").add("row", 0, "u", "v")
            .addRecord().add("w").removeField("row", 0, 1).removeRecord(1);
        assertEquals(
            List.of(List.of("z", "7", "2.01"), List.of("t", "v")),
            model.asValue().asRecords());

        // Clearing variable fields and then variable records removes the rows, whose minimum is
        // zero, and leaves only the quote record.
        model.clearVariableFields("row", 0).clearVariableRecords();
        assertEquals(List.of(List.of("z", "7", "2.01")), model.asValue().asRecords());
    }

    @Test
    void malformedSchemaIsRejected() {
        // Each string breaks one rule: cut-off JSON, an array root, an empty or misnamed records
        // list, a record without a name, a record with no fields, an unknown type, a repeated
        // field name, or a non-numeric occurs.
        for (String json : new String[] {
            "{\"records\":[",
            "[]",
            "{\"records\":[]}",
            "{\"recs\":[]}",
            "{\"records\":[{\"fields\":[{\"name\":\"f\"}]}]}",
            "{\"records\":[{\"name\":\"r\",\"fields\":[]}]}",
            "{\"records\":[{\"name\":\"r\",\"fields\":[{\"name\":\"f\",\"type\":\"date\"}]}]}",
            "{\"records\":[{\"name\":\"r\",\"fields\":[{\"name\":\"f\"},{\"name\":\"f\"}]}]}",
            "{\"records\":[{\"name\":\"r\",\"occurs\":\"x\",\"fields\":[{\"name\":\"f\"}]}]}",
        }) {
            assertThrows(SchemaParseException.class, () -> RECORD_V2.parseSchema(json), json);
        }
    }

    @Test
    void schemaBuilderRulesAreEnforced() {
        // A field before any record, a build with no records, and a record with no fields are all
        // refused.
        assertThrows(SchemaViolationException.class, () -> RECORD_V2.schemaBuilder().string("f"));
        assertThrows(SchemaViolationException.class, () -> RECORD_V2.schemaBuilder().build());
        assertThrows(SchemaViolationException.class, () -> RECORD_V2.schemaBuilder().record("r").build());
        // A field with a variable count must come last in its record, and a record with a variable
        // count, here 1 to 3, must come last in the schema.
        assertThrows(SchemaViolationException.class,
            () -> RECORD_V2.schemaBuilder().record("r").string("f", 0, 2).string("g"));
        assertThrows(SchemaViolationException.class,
            () -> RECORD_V2.schemaBuilder().record("r", 1, 3).string("f").record("s"));
        // Record names must be unique within a schema.
        assertThrows(SchemaViolationException.class,
            () -> RECORD_V2.schemaBuilder().record("r").string("f").record("r"));
        final SchemaBuilder builder = RECORD_V2.schemaBuilder().record("r");
        // The builder is reused for three calls, each with a bad argument: 0 for decimal and for
        // integer, and for string a minimum of 2 above a maximum of 1.
        assertThrows(SchemaViolationException.class, () -> builder.decimal("d", 0));
        assertThrows(SchemaViolationException.class, () -> builder.integer("i", 0));
        assertThrows(SchemaViolationException.class, () -> builder.string("s", 2, 1));
    }

    @Test
    void valueThatBreaksTheSchemaIsRejected() {
        final RecordV2DataType validating = RECORD_V2.withSchema(SCHEMA);
        // Cases in order: no records although quote is required, a non-integer n, a non-decimal
        // price, a missing field, an extra field, a row with no tag when one is required, and
        // three rows where at most two are allowed.
        for (List<List<String>> records : List.<List<List<String>>>of(
            List.of(),
            List.of(List.of("x", "five", "1.5")),
            List.of(List.of("x", "5", "1.5x")),
            List.of(List.of("x", "5")),
            List.of(List.of("x", "5", "1.5", "extra")),
            List.of(List.of("x", "5", "1.5"), List.<String>of()),
            List.of(List.of("x", "5", "1.5"), List.of("a"), List.of("b"), List.of("c")))) {
            final RecordV2 value = value(records);
            // records::toString builds the failure message only when it is needed.
            assertThrows(InvalidDataException.class, () -> value.asValidatedModel(SCHEMA), records::toString);
            assertThrows(InvalidDataException.class, () -> validating.validate(value), records::toString);
        }
    }

    @Test
    void modelChangesThatBreakTheSchemaAreRejected() {
        final MutableRecordModel model = SCHEMA.createMutableModel();
        // Each line fails differently: a non-integer n, an unknown record, adding to the fixed
        // field name, a record index past the single quote, and an unclosed parenthesis in a key.
        // The last is a parse error, not a schema violation.
        assertThrows(SchemaViolationException.class, () -> model.set("n", "x"));
        assertThrows(SchemaViolationException.class, () -> model.set("nope.f", "x"));
        assertThrows(SchemaViolationException.class, () -> model.add("name", "x"));
        assertThrows(IndexOutOfBoundsException.class, () -> model.get("quote(1).name"));
        assertThrows(IllegalArgumentException.class, () -> model.get("quote(0.name"));
        // Two rows reach the maximum of two, so a third addRecord fails. Removing the only tag of
        // a row would drop below its minimum of one.
        model.addRecord().addRecord();
        assertThrows(SchemaViolationException.class, model::addRecord);
        assertThrows(SchemaViolationException.class, () -> model.removeField("row", 0, 0));
        // The failed calls left the model unchanged: the quote defaults plus two rows with one
        // empty tag each.
        assertEquals(List.of(List.of("", "0", "0.00"), List.of(""), List.of("")), model.asValue().asRecords());
    }
}
