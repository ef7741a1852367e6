/*
 * Exercises the delta support of the data types. It covers binary deltas between Binary values,
 * including 500 seeded random edits, and JSON deltas that list inserted and removed parts by path.
 * It also covers binary deltas over JSON values and Record V2 deltas resolved into named changes
 * against a schema. A diff is taken from an original to a target, and applying it to the original
 * must give back the target. The last tests check that unknown delta types, deltas applied to the
 * wrong base, and changes that break a schema are rejected.
 */
package com.dortaria.diffusion.datatype;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.datatype.binary.Binary;
import com.dortaria.diffusion.datatype.binary.BinaryDataType;
import com.dortaria.diffusion.datatype.json.JSON;
import com.dortaria.diffusion.datatype.json.JSONDataType;
import com.dortaria.diffusion.datatype.json.JSONDelta;
import com.dortaria.diffusion.datatype.recordv2.RecordV2;
import com.dortaria.diffusion.datatype.recordv2.RecordV2DataType;
import com.dortaria.diffusion.datatype.recordv2.RecordV2Delta.Change;
import com.dortaria.diffusion.datatype.recordv2.schema.Schema;
import com.dortaria.diffusion.datatype.recordv2.schema.SchemaViolationException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Deltas of the data types reached through {@link Diffusion#dataTypes()}.
 */
class DeltasTest {

    private static final DataTypes TYPES = Diffusion.dataTypes();

    /**
     * Wraps the bytes of s, encoded with the platform default charset, as a Binary.
     */
    private static Binary binary(String s) {
        return TYPES.binary().readValue(s.getBytes());
    }

    @Test
    void binaryDiffAndApply() {
        final DeltaType<Binary, BinaryDelta> deltaType = TYPES.binary().binaryDeltaType();
        // Lookup by the name binary or by BinaryDelta.class returns the same instance as
        // binaryDeltaType().
        assertSame(deltaType, TYPES.binary().deltaType("binary"));
        assertSame(deltaType, TYPES.binary().deltaType(BinaryDelta.class));

        final Binary original = binary("the quick brown fox jumps over the lazy dog");
        final Binary target = binary("the quick red fox jumps over the lazy cat");
        final BinaryDelta delta = deltaType.diff(original, target);
        assertTrue(delta.hasChanges());
        assertEquals(target, deltaType.apply(original, delta));
        // The argument order differs between the two forms, deltaType.diff(original, target)
        // against target.diff(original); both give the delta that turns original into target.
        assertEquals(target, original.apply(target.diff(original)));
        // The two sentences share most of their bytes, so the delta is smaller than the target and
        // sending the value is not cheaper.
        assertFalse(deltaType.isValueCheaper(target, delta));

        // A delta written to bytes and read back must still apply.
        final BinaryDelta written = deltaType.readDelta(deltaType.toBytes(delta));
        assertEquals(target, deltaType.apply(original, written));

        // A copy with equal content, not the same object, still gives a delta with no changes.
        assertFalse(deltaType.diff(original, binary(new String(original.toByteArray()))).hasChanges());
        // Applying noChange returns the original object itself.
        assertSame(original, deltaType.apply(original, deltaType.noChange()));
        // Turning xyz into a leaves nothing to reuse, so the one-byte value is cheaper than the
        // delta.
        assertTrue(deltaType.isValueCheaper(binary("a"), deltaType.diff(binary("xyz"), binary("a"))));
    }

    @Test
    void binaryDeltasReproduceTheTargetForRandomEdits() {
        final BinaryDataType type = TYPES.binary();
        final DeltaType<Binary, BinaryDelta> deltaType = type.binaryDeltaType();
        // The fixed seed 42 makes all 500 cases the same on every run, so a failure can be
        // reproduced.
        final Random random = new Random(42);
        for (int i = 0; i < 500; i++) {
            // Lengths run from 0 to 299, so an empty array is among the inputs.
            final byte[] a = new byte[random.nextInt(300)];
            random.nextBytes(a);
            // edit also rewrites a in place, and the original is read from a only afterwards, so
            // both sides use the same four-letter alphabet.
            final byte[] b = edit(a, random);
            final Binary original = type.readValue(a);
            final Binary target = type.readValue(b);
            assertArrayEquals(b, deltaType.apply(original, deltaType.diff(original, target)).toByteArray());
        }
    }

    /** Copies the bytes with a few random deletions, insertions and changes, over a small alphabet. */
    private static byte[] edit(byte[] a, Random random) {
        final StringBuilder sb = new StringBuilder();
        for (byte x : a) {
            // x & 3 keeps the low two bits, mapping every byte to a, b, c or d; for example 0x07
            // and -1 both give 3, that is d.
            sb.append((char) ('a' + (x & 3)));
        }
        // Zero to seven edits are made; with zero, the result equals the rewritten input.
        for (int e = random.nextInt(8); e > 0; e--) {
            // Random.nextInt(0) throws, so an empty builder uses position 0.
            final int p = sb.length() == 0 ? 0 : random.nextInt(sb.length());
            switch (random.nextInt(3)) {
            case 0:
                // Deletes up to 19 characters, clipped at the end of the text.
                sb.delete(p, Math.min(sb.length(), p + random.nextInt(20)));
                break;
            case 1:
                // Inserts xyz, yz or z.
                sb.insert(p, "xyz".substring(random.nextInt(3)));
                break;
            default:
                // setCharAt needs an existing character, so the replacement is skipped on empty
                // text.
                if (sb.length() > 0) {
                    sb.setCharAt(p, 'q');
                }
            }
        }
        final byte[] result = sb.toString().getBytes();
        // Rewriting the caller's array into the same alphabet gives original and target long runs
        // in common; left as random bytes, it would rarely match the lettered copy.
        for (int i = 0; i < a.length; i++) {
            a[i] = (byte) ('a' + (a[i] & 3));
        }
        return result;
    }

    @Test
    void jsonDiffReportsInsertedAndRemovedParts() {
        final JSONDataType json = TYPES.json();
        final JSON original = json.fromJsonString("{\"a\":1,\"b\":[true,false],\"d\":\"keep\"}");
        final JSON target = json.fromJsonString("{\"a\":2,\"b\":[true,false,null],\"d\":\"keep\",\"c\":\"x\"}");

        // Paths use slashes and array indexes, so /b/2 is the third element of b. The unchanged d
        // appears in neither map. The changed a is listed as removed with its old value and as
        // inserted with its new one.
        final JSONDelta delta = target.diff(original);
        assertTrue(delta.hasChanges());
        assertEquals(map("/a", "1"), toJson(delta.removed()));
        assertEquals(map("/a", "2", "/b/2", "null", "/c", "\"x\""), toJson(delta.inserted()));
        // descendants("/b") keeps only the entries below /b.
        assertEquals(map("/b/2", "null"), toJson(delta.inserted().descendants("/b")));
        assertFalse(original.diff(original).hasChanges());
    }

    /**
     * Pairs consecutive arguments as key and value; an odd count would index past the end of the
     * array.
     */
    private static Map<String, String> map(String... keysAndValues) {
        final Map<String, String> result = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            result.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return result;
    }

    private static Map<String, String> toJson(Map<String, JSON> changes) {
        // Values are compared as JSON text because the map holds JSON objects.
        return changes.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toJsonString()));
    }

    @Test
    void jsonBinaryDiffAndApply() {
        final JSONDataType json = TYPES.json();
        final JSON original = json.fromJsonString("{\"name\":\"value\",\"list\":[1,2,3]}");
        final JSON target = json.fromJsonString("{\"name\":\"other value\",\"list\":[1,3]}");
        // A binary delta over the bytes of the JSON values must apply both through the value and
        // through the JSON type's binary delta type.
        final BinaryDelta delta = target.binaryDiff(original);
        assertEquals(target.toJsonString(), original.apply(delta).toJsonString());
        assertEquals(target, json.binaryDeltaType().apply(original, delta));
    }

    @Test
    void recordV2DiffListsChangesAgainstSchema() {
        final RecordV2DataType type = TYPES.recordV2();
        // head occurs once with one string id. row allows zero records with no upper limit, each
        // with an integer n and zero to three tags.
        final Schema schema = type.schemaBuilder()
            .record("head").string("id")
            .record("row", 0, -1).integer("n").string("tag", 0, 3)
            .build();
        // original has head x, row 1 with tags a and b, and row 2; target has head y, row 1 with
        // tag a, row 3 and row 4.
        final RecordV2 original = type.valueBuilder()
            .addRecord("x").addRecord("1", "a", "b").addRecord("2").build();
        final RecordV2 target = type.valueBuilder()
            .addRecord("y").addRecord("1", "a").addRecord("3").addRecord("4").build();

        // Keys name each record and field with its index, as record(i).field(j). The diff reads as
        // four changes against the schema: id changed from x to y, tag b removed from row 0, n in
        // row 1 changed from 2 to 3, and a third row added.
        final List<String> changes = target.diff(original).changes(schema).stream()
            .map(c -> c.type() + " " + c.key()).collect(Collectors.toList());
        assertEquals(List.of(
            "FIELD_CHANGED head(0).id(0)",
            "FIELDS_REMOVED row(0).tag(1)",
            "FIELD_CHANGED row(1).n(0)",
            "RECORDS_ADDED row(2)"), changes);

        // Index 2 is the third change, FIELD_CHANGED row(1).n(0), so its record is row at index 1.
        final Change change = target.diff(original).changes(schema).get(2);
        assertEquals("row", change.recordName());
        assertEquals(1, change.recordIndex());
        assertTrue(original.diff(original).changes(schema).isEmpty());
    }

    @Test
    void deltaTypesThatDoNotExistAreRejected() {
        // The binary type has no delta named json, int64 has none named binary, and the JSON type
        // does not accept JSONDelta as a lookup class.
        assertThrows(IllegalArgumentException.class, () -> TYPES.binary().deltaType("json"));
        assertThrows(IllegalArgumentException.class, () -> TYPES.int64().deltaType("binary"));
        assertThrows(IllegalArgumentException.class, () -> TYPES.json().deltaType(JSONDelta.class));
    }

    @Test
    void deltaAppliedToTheWrongBaseIsRejected() {
        final DeltaType<Binary, BinaryDelta> deltaType = TYPES.binary().binaryDeltaType();
        // The delta is built for a 36-byte original. A separate 4-byte value cannot serve as its
        // base, and neither can a 4-byte slice of the correct text.
        final BinaryDelta delta = deltaType.diff(
            binary("0123456789abcdefghijklmnopqrstuvwxyz"),
            binary("0123456789abcdefghijklmnopqrstuvwxyZ"));
        assertThrows(InvalidDataException.class, () -> deltaType.apply(binary("0123"), delta));
        assertThrows(InvalidDataException.class, () -> deltaType.apply(
            TYPES.binary().readValue("0123456789abcdefghijklmnopqrstuvwxyz".getBytes(), 0, 4), delta));

        // A match followed by a contiguous match, and an insert longer than the delta
        assertThrows(InvalidDataException.class,
            () -> deltaType.apply(binary("abcdef"), deltaType.readDelta(new byte[] {0, 1, 1, 1})));
        assertThrows(InvalidDataException.class,
            () -> deltaType.apply(binary("abcdef"), deltaType.readDelta(new byte[] {0x45, 'a'})));
    }

    @Test
    void recordV2DeltaThatBreaksTheSchemaIsRejected() {
        final RecordV2DataType type = TYPES.recordV2();
        // Record r is given the count 2; the one-record value falls short of it, so resolving the
        // changes against the schema throws.
        final Schema schema = type.schemaBuilder().record("r", 2).string("f").build();
        final RecordV2 original = type.valueBuilder().addRecord("a").addRecord("b").build();
        final RecordV2 shorter = type.valueBuilder().addRecord("a").build();
        assertThrows(SchemaViolationException.class, () -> shorter.diff(original).changes(schema));
    }
}
