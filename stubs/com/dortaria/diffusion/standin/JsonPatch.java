// Part of the stand-in for the messaging server (not the real server), used by the library's tests.
// Covers: JSON values as trees (read from and written to CBOR, JSON pointers, equality) and
// JSON Patch (RFC 6902) documents: parsing them and applying them to a value.
package com.dortaria.diffusion.standin;

import com.dortaria.diffusion.datatype.internal.JacksonContext;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A parsed JSON Patch: a JSON array of operations ({@code add}, {@code remove}, {@code replace},
 * {@code move}, {@code copy}, {@code test}), each with a JSON pointer {@code path}, and a
 * {@code value} or {@code from} where the operation needs one. The operations are applied in order
 * to a copy of the value; if one fails, the value is left as it was.
 * <p>
 * JSON values are handled as Jackson trees, read from and written to CBOR with the library's
 * {@link JacksonContext}; pointers are parsed with the library's {@link JSONPointer}. Numbers are
 * equal when their values are (so 1 equals 1.0), as RFC 6902 asks of {@code test}.
 */
final class JsonPatch {

    private static final ObjectMapper MAPPER =
        new ObjectMapper().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

    /** Compares numbers by value and everything else by equality. */
    private static final Comparator<JsonNode> VALUE_ORDER = (a, b) -> {
        if (a.isNumber() && b.isNumber()) {
            return a.decimalValue().compareTo(b.decimalValue());
        }
        return a.equals(b) ? 0 : 1;
    };

    /** Thrown when a patch is not a JSON array of well-formed operations. */
    static final class InvalidPatchException extends Exception {

        private static final long serialVersionUID = 1L;

        InvalidPatchException(String message) {
            super(message);
        }
    }

    /** Thrown when an operation cannot be applied: its index in the patch. */
    static final class FailedOperationException extends Exception {

        private static final long serialVersionUID = 1L;

        private final int index;

        FailedOperationException(int index, String message) {
            super(message, null, false, false);
            this.index = index;
        }

        int getIndex() {
            return index;
        }
    }

    private static final class Operation {
        private final String op;
        private final JSONPointer path;
        private final JSONPointer from;
        private final JsonNode value;

        Operation(String op, JSONPointer path, JSONPointer from, JsonNode value) {
            this.op = op;
            this.path = path;
            this.from = from;
            this.value = value;
        }
    }

    private final List<Operation> operations;

    private JsonPatch(List<Operation> operations) {
        this.operations = operations;
    }

    /**
     * @param text the patch as JSON text
     * @return the patch
     * @throws InvalidPatchException if it is not a JSON array of well-formed operations
     */
    static JsonPatch parse(String text) throws InvalidPatchException {
        final JsonNode patch;
        try {
            patch = MAPPER.readTree(text);
        }
        catch (JsonProcessingException e) {
            throw new InvalidPatchException("The patch is not JSON: " + e.getOriginalMessage());
        }
        if (patch == null || !patch.isArray()) {
            throw new InvalidPatchException("The patch is not a JSON array");
        }
        final List<Operation> operations = new ArrayList<>();
        for (JsonNode operation : patch) {
            final String op = operation.path("op").asText();
            final boolean needsValue = op.equals("add") || op.equals("replace") || op.equals("test");
            final boolean needsFrom = op.equals("move") || op.equals("copy");
            if (!needsValue && !needsFrom && !op.equals("remove")) {
                throw new InvalidPatchException("Unknown operation " + operation);
            }
            if (needsValue && !operation.has("value")) {
                throw new InvalidPatchException("No value in " + operation);
            }
            operations.add(new Operation(
                op,
                pointer(operation, "path"),
                needsFrom ? pointer(operation, "from") : null,
                operation.get("value")));
        }
        return new JsonPatch(operations);
    }

    private static JSONPointer pointer(JsonNode operation, String member) throws InvalidPatchException {
        final JsonNode pointer = operation.get(member);
        if (pointer == null || !pointer.isTextual()) {
            throw new InvalidPatchException("No " + member + " in " + operation);
        }
        try {
            return JSONPointer.parse(pointer.asText());
        }
        catch (IllegalArgumentException e) {
            throw new InvalidPatchException(e.getMessage());
        }
    }

    /**
     * Applies the operations to a copy of a value.
     *
     * @param document the value, left unchanged
     * @return the patched value
     * @throws FailedOperationException if an operation fails
     */
    JsonNode apply(JsonNode document) throws FailedOperationException {
        JsonNode result = document.deepCopy();
        for (int i = 0; i < operations.size(); i++) {
            final Operation operation = operations.get(i);
            final JsonNode next = apply(operation, result);
            if (next == null) {
                throw new FailedOperationException(i, "Operation " + i + " (" + operation.op + ") failed");
            }
            result = next;
        }
        return result;
    }

    /** @return the new root, or null if the operation failed */
    private static JsonNode apply(Operation operation, JsonNode document) {
        switch (operation.op) {
        case "add":
            return add(document, operation.path, operation.value.deepCopy());
        case "remove":
            return remove(document, operation.path) == null ? null : document;
        case "replace":
            return at(document, operation.path) == null ?
                null : replace(document, operation.path, operation.value.deepCopy());
        case "move": {
            final List<JSONPointer.Segment> from = operation.from.segments();
            final List<JSONPointer.Segment> to = operation.path.segments();
            if (from.size() < to.size() && to.subList(0, from.size()).equals(from)) {
                return null;
            }
            final JsonNode value = remove(document, operation.from);
            return value == null ? null : add(document, operation.path, value);
        }
        case "copy": {
            final JsonNode value = at(document, operation.from);
            return value == null ? null : add(document, operation.path, value.deepCopy());
        }
        default: // test
            final JsonNode value = at(document, operation.path);
            return value != null && equal(value, operation.value) ? document : null;
        }
    }

    /** @return the new root, or null if the parent is missing or the array index is out of range */
    private static JsonNode add(JsonNode document, JSONPointer path, JsonNode value) {
        final JSONPointer.Segment last = path.lastSegment();
        if (last == null) {
            return value;
        }
        final JsonNode parent = at(document, path.parent());
        if (parent instanceof ObjectNode) {
            ((ObjectNode) parent).set(last.key(), value);
            return document;
        }
        if (parent instanceof ArrayNode) {
            final ArrayNode array = (ArrayNode) parent;
            if (last.key().equals("-")) {
                array.add(value);
                return document;
            }
            if (last.index() >= 0 && last.index() <= array.size()) {
                array.insert(last.index(), value);
                return document;
            }
        }
        return null;
    }

    /** @return the new root; the target must exist */
    private static JsonNode replace(JsonNode document, JSONPointer path, JsonNode value) {
        final JSONPointer.Segment last = path.lastSegment();
        if (last == null) {
            return value;
        }
        final JsonNode parent = at(document, path.parent());
        if (parent instanceof ObjectNode) {
            ((ObjectNode) parent).set(last.key(), value);
        }
        else {
            ((ArrayNode) parent).set(last.index(), value);
        }
        return document;
    }

    /** @return the removed value, or null if there is none (or the path is the root) */
    private static JsonNode remove(JsonNode document, JSONPointer path) {
        final JSONPointer.Segment last = path.lastSegment();
        final JsonNode target = at(document, path);
        if (last == null || target == null) {
            return null;
        }
        final JsonNode parent = at(document, path.parent());
        if (parent instanceof ObjectNode) {
            return ((ObjectNode) parent).remove(last.key());
        }
        return ((ArrayNode) parent).remove(last.index());
    }

    /**
     * @param document a value
     * @param pointer a pointer
     * @return the part of the value the pointer names, or null if there is none
     */
    static JsonNode at(JsonNode document, JSONPointer pointer) {
        JsonNode node = document;
        for (JSONPointer.Segment segment : pointer.segments()) {
            if (node.isObject()) {
                node = node.get(segment.key());
            }
            else if (node.isArray() && segment.index() >= 0) {
                node = node.get(segment.index());
            }
            else {
                return null;
            }
            if (node == null) {
                return null;
            }
        }
        return node;
    }

    /**
     * @return whether two values are equal, numbers compared by value
     */
    static boolean equal(JsonNode a, JsonNode b) {
        return a.equals(VALUE_ORDER, b);
    }

    /**
     * @param value a serialised JSON value (CBOR)
     * @return the value as a tree
     * @throws IOException if it is not a single CBOR value
     */
    static JsonNode read(IBytes value) throws IOException {
        final byte[] bytes = value.toByteArray();
        try (JsonParser parser = JacksonContext.createCBORParser(bytes, 0, bytes.length)) {
            final JsonNode tree = MAPPER.readTree(parser);
            if (tree == null) {
                throw new IOException("No CBOR value");
            }
            return tree;
        }
    }

    /**
     * @param value a value as a tree
     * @return the value serialised as CBOR
     */
    static IBytes write(JsonNode value) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (JsonGenerator generator = JacksonContext.createCborGenerator(out)) {
            MAPPER.writeTree(generator, value);
        }
        catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return IBytes.toIBytes(out.toByteArray());
    }
}
