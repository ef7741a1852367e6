/*
 * Tokenises a CBOR-encoded JSON value from a JSONImpl buffer step by step and reports the byte
 * spans of values it completes, each with its JSONPointer. spanTo reads tokens until a given
 * offset, relative to the value's first byte, is passed, keeping one accumulator per open
 * container on parentStack with structure as the innermost. A container opened and closed within
 * one call is reported as a single span; one already open when the call began has its remaining
 * children reported singly, then splitStructureEnd. Each call ends by reporting the pending spans
 * of all open containers.
 */
package com.dortaria.diffusion.datatype.json.impl;

import com.dortaria.diffusion.datatype.internal.JacksonContext;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.dataformat.cbor.CBORParser;
import com.fasterxml.jackson.dataformat.cbor.CBORReadContext;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
final class SpanParser {

  /**
   * accept gets one value's pointer, offset and length; splitStructureEnd gets a container's
   * pointer, element count, and the offset and length of the whole container, when it closes in a
   * later call than the one that opened it.
   */
  public interface ResultConsumer {
    void accept(JSONPointer pointer, int offset, int length);

    void splitStructureEnd(JSONPointer pointer, int total, int offset, int length);
  }

  private final CBORParser parser;
  private final JSONImpl json;
  /**
   * Innermost open container; starts as the root, which collects the top-level value.
   */
  private StructureAccumulator structure = new RootAccumulator();
  /**
   * Enclosing accumulators, outermost first; its size is the current nesting depth.
   */
  private final Deque<StructureAccumulator> parentStack = new ArrayDeque<>();
  /**
   * Parser offset of the value's first byte, subtracted so reported offsets are relative.
   */
  private final int startOffset;

  SpanParser(JSONImpl json) {
    this.parser = JacksonContext.createCBORParser(json.bytes(), json.offset(), json.length());
    this.json = json;
    this.startOffset = (int) parser.getCurrentLocation().getByteOffset();
  }

  /**
   * Tokenise the JSON from {@link #nextByte()} until the given offset is
   * reached, passing the values found to {@code result}.
   *
   * @param byteOffset relative to the first byte of the JSON value
   * @param result accepting the parsed values with their offsets and lengths
   * @return the change in structure depth
   * @throws IOException if the JSON is non-valid.
   */
  public int spanTo(int byteOffset, ResultConsumer result) throws IOException {
    return spanTo(byteOffset, result, false);
  }

  /**
   * Tokenise the JSON from {@link #nextByte()} until the given offset is
   * reached and at least one further value has been read, passing the values
   * found to {@code result}.
   *
   * @param byteOffset relative to the first byte of the JSON value
   * @param result accepting the parsed values with their offsets and lengths
   * @return the change in structure depth
   * @throws IOException if the JSON is non-valid.
   */
  public int spanToNext(int byteOffset, ResultConsumer result) throws IOException {
    return spanTo(byteOffset, result, true);
  }

  /**
   * next tracks the offset after the last token read and tokenStart the offset before it.
   */
  private int spanTo(int byteOffset, ResultConsumer result, boolean isNextValue) throws IOException {
    int start = nextByte();
    // Both public variants return 0 here without reading, so spanToNext reads nothing when already
    // at or past the offset.
    if (start >= byteOffset) {
      // very quickly return if we are at or beyond the required offset
      return 0;
    }
    // Depth on entry, so the result is the net number of containers opened (positive) or closed
    // (negative).
    int lastHeight = parentStack.size();
    int next = start;
    boolean mustAddMore = isNextValue;
    do {
      JsonToken t = parser.nextToken();
      parser.finishToken(); // ensure the whole token is read so the location is after it
      int tokenStart = next;
      next = nextByte();
      if (t == null) {
        // Input ended with a container still open.
        if (!parentStack.isEmpty()) {
          throw new IOException("Invalid structure");
        }
        break;
      }
      if (t.isScalarValue()) {
        structure.add(next);
        mustAddMore = false;
      }
      else if (t == JsonToken.START_ARRAY) {
        // Pushed before replacement so the container end can return to it.
        parentStack.addLast(structure);
        structure = structure.newArray(tokenStart, next);
      }
      else if (t == JsonToken.START_OBJECT) {
        parentStack.addLast(structure);
        structure = structure.newObject(tokenStart, next);
      }
      else if (t.isStructEnd()) {
        StructureAccumulator parent = parentStack.removeLast();
        // The container began before this call and its earlier children were already reported, so
        // it cannot be reported as one span.
        if (structure.notEmptyAndSplitBy(start)) {
          // we have to propagate the structure end skipping the current one taken
          structure.takeAll(result);
          structure.splitStructureEnd(result);
          // The parent counts the container as an element without a span, keeping later array
          // indexes right.
          parent.skip();
          // next start is after the end marker
          parent.setNextStart(next);
        }
        else {
          // The container lies wholly in this call, so its children's spans are dropped and the
          // parent records one span from its pending start, after the previous sibling or key, to
          // past the end.
          parent.add(next);
        }
        structure = parent;
        mustAddMore = false;
      }
      else {
        // A key moves the next span's start past the key bytes and forces another pass, so a key
        // is never left without its value.
        assert t == JsonToken.FIELD_NAME;
        structure.setNextStart(next);
        mustAddMore = true;
      }
    } while (mustAddMore || next < byteOffset || nextTokenIsStructEnd(next));
    // Reports pending spans from the outermost container inward.
    for (StructureAccumulator p : parentStack) {
      p.takeAll(result);
    }
    structure.takeAll(result);
    return parentStack.size() - lastHeight;
  }

  /**
   * Peeks whether the next token ends a container without reading it. Right after a start token
   * only a declared length of zero says so; otherwise an indefinite container ends at its break
   * byte and a definite one when its entry count reaches the expected length.
   */
  private boolean nextTokenIsStructEnd(int next) {
    CBORReadContext context = parser.getParsingContext();
    if (parser.getCurrentToken().isStructStart()) {
      return context.getExpectedLength() == 0;
    }
    return (context.acceptsBreakMarker() && next < json.length()
        && json.bytes()[json.offset() + next] == (byte) 0xFF) // see CBORGenerator.writeEndMarker
        || context.getEntryCount() == context.getExpectedLength();
  }

  /**
   * finishToken after each token keeps this offset past the whole token.
   */
  public int nextByte() {
    return (int) parser.getCurrentLocation().getByteOffset() - startOffset;
  }

  /**
   * Bookkeeping for one container: recorded spans of finished children, where the next span
   * starts, and the child count, plus creation of accumulators for nested containers.
   */
  private interface StructureAccumulator {
    void add(int nextOffset) throws IOException;

    void setNextStart(int nextOffset);

    void skip();

    void takeAll(ResultConsumer result) throws IOException;

    boolean notEmptyAndSplitBy(int start);

    void splitStructureEnd(ResultConsumer result);

    StructureAccumulator newArray(int tokenStart, int start) throws IOException;

    StructureAccumulator newObject(int tokenStart, int start) throws IOException;
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder((parentStack.size() + 1) * 20);
    result.append(getClass().getSimpleName());
    result.append(" next=").append(nextByte());
    result.append(" [");
    for (StructureAccumulator x : parentStack) {
      result.append(x).append(',');
    }
    result.append(structure);
    result.append(']');
    return result.toString();
  }

  private abstract class AbstractAccumulator implements StructureAccumulator {

    /**
     * Pointer of this container; child pointers extend it.
     */
    private final JSONPointer base;
    /**
     * Offset of the container's start token; -1 for the root, so the root never counts as split.
     */
    private final int startOffset;
    /**
     * Spans recorded but not yet reported; takeAll and skip reset it.
     */
    private int accumulated = 0;
    /**
     * All children seen so far, reported or not, so indexes continue across calls.
     */
    private int total = 0;
    /**
     * Packed start and end offsets, one per pending span, doubling from 16 slots.
     */
    private long[] tokenRange;
    /**
     * Where the next child's span begins: after the previous child, the key, or the start token.
     */
    private int nextOffset;
    /**
     * True when the container has no declared length and so ends with a break byte.
     */
    private final boolean expectBreak;

    protected AbstractAccumulator(JSONPointer base, int start, int next, boolean expectBreak) {
      this.base = base;
      this.startOffset = start;
      this.nextOffset = next;
      this.expectBreak = expectBreak;
    }

    @Override
    public final ArrayAccumulator newArray(int tokenStart, int next) throws IOException {
      // currentPointer gives the new child's pointer: the next index for arrays, the current key
      // for objects, the base for the root.
      return new ArrayAccumulator(currentPointer(base, total), tokenStart, next);
    }

    @Override
    public final ObjectAccumulator newObject(int tokenStart, int next) throws IOException {
      return new ObjectAccumulator(currentPointer(base, total), tokenStart, next);
    }

    @Override
    public final boolean notEmptyAndSplitBy(int start) {
      // True only when the container began before the current call's start and has at least one
      // element.
      return startOffset < start && total != 0;
    }

    @Override
    public void add(int tokenEnd) throws IOException {
      if (tokenRange == null) {
        tokenRange = new long[16];
      }
      else if (accumulated == tokenRange.length) {
        tokenRange = Arrays.copyOfRange(tokenRange, 0, accumulated * 2);
      }
      tokenRange[accumulated] = rangeToLong(nextOffset, tokenEnd);
      nextOffset = tokenEnd;
      ++accumulated;
      ++total;
    }

    @Override
    public final void setNextStart(int nextAddress) {
      nextOffset = nextAddress;
    }

    @Override
    public final void skip() {
      ++total;
      accumulated = 0;
    }

    @Override
    public final void takeAll(ResultConsumer result) throws IOException {
      // Pending spans are the last accumulated of total children, so the first has index total −
      // accumulated. Example: total 5 with 2 pending reports elements 3 and 4.
      int begin = total - accumulated;
      for (int i = 0; i < accumulated; i++) {
        long range = tokenRange[i];
        int rangeStart = (int) range;
        int rangeEnd = (int) (range >> 32);
        take(result, base, begin, begin + i, rangeStart, rangeEnd - rangeStart);
      }
      accumulated = 0;
    }

    protected abstract JSONPointer currentPointer(JSONPointer base, int total) throws IOException;

    protected abstract void take(ResultConsumer result, JSONPointer base, int index, int next, int start, int length)
        throws IOException;

    protected final int accumulated() {
      return accumulated;
    }

    protected final int total() {
      return total;
    }

    @Override
    public final void splitStructureEnd(ResultConsumer result) {
      // If the expected size is not marked then the next token is the end marker (see Break in RFC-7049)
      int length = nextOffset - startOffset + (expectBreak ? 1 : 0);
      // Example: an indefinite array starting at 10 whose last child ends at 25 gets length 16.
      result.splitStructureEnd(base, total, startOffset, length);
    }

    @Override
    public final String toString() {
      return base.toString();
    }
  }

  /**
   * Start fills the low 32 bits and end the high 32; takeAll undoes this with a cast and a shift,
   * which needs start non-negative. Example: start 3, end 7 encodes as (7 << 32) + 3.
   */
  private static long rangeToLong(int start, int end) {
    return start + ((long) end << 32);
  }

  /**
   * Collects the top-level value; nested containers at this level get ROOT as their pointer.
   */
  private final class RootAccumulator extends AbstractAccumulator {

    RootAccumulator() {
      super(JSONPointer.ROOT, -1, 0, false);
    }

    @Override
    protected void take(ResultConsumer result, JSONPointer base, int index, int next, int start, int length)
        throws IOException {
      // A second top-level value is rejected when spans are reported.
      if (total() > 1) {
        throw new IOException("Invalid JSON: multiple values found");
      }
      result.accept(base, start, length);
    }

    @Override
    public JSONPointer currentPointer(JSONPointer base, int total) {
      return base;
    }
  }

  private final class ArrayAccumulator extends AbstractAccumulator {

    ArrayAccumulator(JSONPointer pointer, int start, int next) {
      // Runs right after the start token, when the parsing context is already the new array's.
      super(pointer, start, next, !parser.getParsingContext().hasExpectedLength());
    }

    @Override
    protected void take(ResultConsumer result, JSONPointer base, int index, int next, int start, int length) {
      // next is the element's absolute index, begin + i from takeAll.
      result.accept(base.withIndex(next), start, length);
    }

    @Override
    public JSONPointer currentPointer(JSONPointer base, int total) {
      return base.withIndex(total);
    }

  }

  private final class ObjectAccumulator extends AbstractAccumulator {

    /**
     * Key of each pending span, at the same position as its span in tokenRange.
     */
    private String[] keys;

    ObjectAccumulator(JSONPointer pointer, int start, int next) {
      super(pointer, start, next, !parser.getParsingContext().hasExpectedLength());
    }

    /**
     * The key is read now, while the parser still reports this value's field name, and stored
     * before super.add advances accumulated.
     */
    @Override
    public void add(int tokenEnd) throws IOException {
      int c = accumulated();
      if (keys == null) {
        assert c == 0;
        keys = new String[16];
      }
      else if (c == keys.length) {
        // next index would cause an ArrayIndexOutOfBounds overflow
        keys = Arrays.copyOfRange(keys, 0, c * 2);
      }
      keys[c] = parser.getCurrentName();
      super.add(tokenEnd);
    }

    @Override
    protected void take(ResultConsumer result, JSONPointer base, int index, int next, int start, int length) {
      // next − index is the span's position in the pending batch.
      result.accept(base.withKey(keys[next - index]), start, length);
    }

    @Override
    public JSONPointer currentPointer(JSONPointer base, int total) throws IOException {
      // Called as a nested container opens, when the parser's current name is that container's
      // key.
      return base.withKey(parser.getCurrentName());
    }

  }

}
