/*
 * Checks the shared DataTypes registry from Diffusion.dataTypes(). It covers lookups by name and
 * by value class, the CBOR bytes each primitive type writes and reads back, and conversions
 * between types through readAs. It also covers JSON text round trips, and the rejection of unknown
 * names, unknown classes and malformed text or bytes. Every test goes through the single static
 * TYPES instance and builds its own values.
 */
package com.dortaria.diffusion.datatype;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.datatype.binary.Binary;
import com.dortaria.diffusion.datatype.json.JSON;
import com.dortaria.diffusion.datatype.json.JSONDataType;
import com.dortaria.diffusion.datatype.recordv2.RecordV2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

/**
 * Data types reached through {@link Diffusion#dataTypes()}.
 */
class DataTypesTest {

    /**
     * Shared by every test; the assertSame checks rely on each lookup handing back the same type
     * object.
     */
    private static final DataTypes TYPES = Diffusion.dataTypes();

    @Test
    void dataTypesByNameAndByClass() {
        // Names are lowercase and record_v2 keeps its underscore; unknownNameOrClassIsRejected
        // shows that the near name record is refused.
        for (String name : new String[] {"json", "binary", "string", "int64", "double", "record_v2"}) {
            assertEquals(name, TYPES.getByName(name).getTypeName());
        }
        assertSame(TYPES.json(), TYPES.getByClass(JSON.class));
        assertSame(TYPES.binary(), TYPES.getByClass(Binary.class));
        // Both Binary and the more general Bytes class resolve to the binary type.
        assertSame(TYPES.binary(), TYPES.getByClass(Bytes.class));
        assertSame(TYPES.string(), TYPES.getByClass(String.class));
        assertSame(TYPES.int64(), TYPES.getByClass(Long.class));
        assertSame(TYPES.doubleFloat(), TYPES.getByClass(Double.class));
        assertSame(TYPES.recordV2(), TYPES.getByClass(RecordV2.class));
    }

    @Test
    void valuesAreWrittenAsCborAndReadBack() throws IOException {
        // In CBOR, 0x62 opens a text string of two bytes. For -500 the head 0x39 marks a negative
        // integer with a two-byte argument; 0x01F3 is 499, and the value is -1 - 499 = -500. A
        // null string is the single CBOR null byte 0xF6.
        assertArrayEquals(new byte[] {0x62, 'h', 'i'}, TYPES.string().toBytes("hi").toByteArray());
        assertArrayEquals(new byte[] {0x39, 0x01, (byte) 0xF3}, TYPES.int64().toBytes(-500L).toByteArray());
        assertArrayEquals(new byte[] {(byte) 0xF6}, TYPES.string().toBytes(null).toByteArray());

        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // writeValue streams into the caller's output stream instead of returning Bytes; 1.5 is
        // written as 0xFB followed by its eight big-endian IEEE 754 bytes.
        TYPES.doubleFloat().writeValue(1.5, out);
        assertArrayEquals(
            new byte[] {(byte) 0xFB, 0x3F, (byte) 0xF8, 0, 0, 0, 0, 0, 0},
            out.toByteArray());

        assertEquals(1.5, TYPES.doubleFloat().readValue(out.toByteArray()));
        // The three longs sit at argument-width edges. Long.MIN_VALUE needs the eight-byte
        // negative argument 2^63 - 1. 3000000000 exceeds the int range but fits a four-byte
        // unsigned argument. -4294967296 has argument 4294967295, the largest four-byte one.
        assertEquals(Long.MIN_VALUE, TYPES.int64().readValue(TYPES.int64().toBytes(Long.MIN_VALUE)));
        assertEquals(3000000000L, TYPES.int64().readValue(TYPES.int64().toBytes(3000000000L)));
        assertEquals(-4294967296L, TYPES.int64().readValue(TYPES.int64().toBytes(-4294967296L)));
        // A non-ASCII character checks that text goes through UTF-8 bytes, as CBOR text strings
        // require.
        assertEquals("h\u00e9llo", TYPES.string().readValue(TYPES.string().toBytes("h\u00e9llo")));
        // A CBOR null decodes to a null Long instead of failing.
        assertNull(TYPES.int64().readValue(new byte[] {(byte) 0xF6}));
        // Offset 1 and length 2 select the last two of the three bytes.
        final Binary binary = TYPES.binary().readValue(new byte[] {1, 2, 3}, 1, 2);
        assertArrayEquals(new byte[] {2, 3}, binary.toByteArray());
    }

    @Test
    void readAsConvertsBetweenCompatibleTypes() {
        final Bytes minus500 = TYPES.int64().toBytes(-500L);
        // readAs reads the same CBOR bytes as another value class, so the int64 value becomes the
        // JSON number -500 or, read as Object, a Long.
        assertEquals("-500", TYPES.int64().readAs(JSON.class, minus500).toJsonString());
        assertEquals(-500L, TYPES.int64().readAs(Object.class, minus500));
        assertTrue(TYPES.string().canReadAs(JSON.class));
        assertTrue(TYPES.json().canReadAs(Bytes.class));
        assertFalse(TYPES.string().canReadAs(Binary.class));

        // A JSON string value holds the same CBOR text as a string value, so the string type reads
        // it directly.
        final JSON json = TYPES.json().fromJsonString("\"text\"");
        assertEquals("text", TYPES.string().readValue(json));
        // No conversion from int64 to String exists, so readAs throws instead of returning a
        // value.
        assertThrows(IllegalArgumentException.class, () -> TYPES.int64().readAs(String.class, minus500));
    }

    @Test
    void jsonStringRoundTrip() {
        final JSONDataType json = TYPES.json();
        final String text = "{\"a\":[1,2.5,\"x\",true,null],\"b\":{}}";
        final JSON value = json.fromJsonString(text);
        // The input has no whitespace, so the text written back must match it character for
        // character, including the empty object and the mixed array.
        assertEquals(text, value.toJsonString());
        // validate returns its receiver when the value is well formed.
        assertSame(value, value.validate());
        assertEquals(value, json.readValue(value.toByteArray()));
    }

    @Test
    void unknownNameOrClassIsRejected() {
        assertThrows(IllegalArgumentException.class, () -> TYPES.getByName("record"));
        assertThrows(IllegalArgumentException.class, () -> TYPES.getByClass(Integer.class));
    }

    @Test
    void malformedJsonIsRejected() {
        final JSONDataType json = TYPES.json();
        // Truncated input, two top-level values and whitespace-only text each raise
        // InvalidDataException.
        assertThrows(InvalidDataException.class, () -> json.fromJsonString("{\"a\":"));
        assertThrows(InvalidDataException.class, () -> json.fromJsonString("1 2"));
        assertThrows(InvalidDataException.class, () -> json.fromJsonString(" "));
    }

    @Test
    void invalidCborIsRejected() {
        final JSONDataType json = TYPES.json();
        // An array of two items holding only one, two values in a row, a reserved type byte
        assertThrows(InvalidDataException.class, () -> json.readValue(new byte[] {(byte) 0x82, 1}).validate());
        assertThrows(InvalidDataException.class, () -> json.readValue(new byte[] {1, 2}).validate());
        assertThrows(InvalidDataException.class, () -> json.readValue(new byte[] {(byte) 0xFC}).toJsonString());
        assertThrows(InvalidDataException.class, () -> json.readValue(new byte[0]).validate());

        // Truncated, trailing or mistyped primitives
        assertThrows(InvalidDataException.class, () -> TYPES.int64().readValue(new byte[] {0x19, 1}));
        assertThrows(InvalidDataException.class, () -> TYPES.int64().readValue(new byte[] {1, 2}));
        assertThrows(InvalidDataException.class, () -> TYPES.int64().readValue(new byte[] {0x61, 'a'}));
        // 0x62 promises two text bytes with only one present. 0x01 is an integer, which neither
        // the string type nor the double type accepts.
        assertThrows(InvalidDataException.class, () -> TYPES.string().readValue(new byte[] {0x62, 'a'}));
        assertThrows(InvalidDataException.class, () -> TYPES.string().readValue(new byte[] {0x01}));
        assertThrows(InvalidDataException.class, () -> TYPES.doubleFloat().readValue(new byte[] {0x01}));
    }
}
