/*
 * Represents a JSON Pointer as an immutable array of segments, each a key string plus an array
 * index that stays -1 unless the segment was built from an integer. parse splits a '/'-prefixed
 * expression through the private Parser, unescaping "~0" and "~1", and toString escapes keys back
 * again, so parsing a pointer's string gives an equal pointer. Derivations such as withKey, parent
 * and join never modify the receiver, and equality and hashing compare segment keys only.
 */
package com.dortaria.diffusion.datatype.json.impl;

import java.util.Arrays;
import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public final class JSONPointer {

  /**
   * Has no segments and prints as the empty string; parse returns it for "".
   */
  public static final JSONPointer ROOT = new JSONPointer(new Segment[0]);
  /**
   * Constructors take the array passed in as their own; derivations build new arrays instead of
   * writing into it.
   */
  private final Segment[] segments;

  /**
   * Appends one parsed segment at a time, so "/a/0" goes ROOT, then /a, then /a/0; a non-empty
   * expression not starting with '/' throws IllegalArgumentException from the Parser constructor.
   */
  public static JSONPointer parse(String expression) {
    JSONPointer result = ROOT;
    if (expression.isEmpty()) {
      // The empty expression is the root pointer
      return result;
    }
    Parser segmentParser = new Parser(expression);
    for (;;) {
      Segment s = segmentParser.next();
      if (s == null) {
        return result;
      }
      // Each append copies the array, so an n-segment expression costs O(n²) element copies.
      result = result.withSegment(s);
    }
  }

  private JSONPointer(Segment[] nodes) {
    this.segments = nodes;
  }

  public JSONPointer withKey(String key) {
    // Key segments carry index -1, so key "3" is never matched as an index by
    // equalIgnoringIndexes, although it equals withIndex(3).
    return withSegment(new Segment(key));
  }

  public JSONPointer withIndex(int index) {
    // The key is the decimal string, so 7 gives key "7".
    return withSegment(new Segment(index));
  }

  /**
   * The new array is one slot longer, with the segment in the last slot.
   */
  JSONPointer withSegment(Segment newNode) {
    int length = segments.length;
    Segment[] newNodes = Arrays.copyOf(segments, length + 1);
    newNodes[length] = newNode;
    return new JSONPointer(newNodes);
  }

  public List<Segment> segments() {
    // A fixed-size list view over the segment array, not a copy.
    return Arrays.asList(segments);
  }

  public Segment lastSegment() {
    return segments.length == 0 ? null : segments[segments.length - 1];
  }

  /**
   * The root is its own parent, so repeated calls stop at ROOT instead of failing.
   */
  public JSONPointer parent() {
    return segments.length == 0 ? this : new JSONPointer(Arrays.copyOf(segments, segments.length - 1));
  }

  /**
   * Where this pointer has an index, the other needs only some index at that position; elsewhere
   * keys must match. Example: /items/3/name matches /items/0/name, but /items/x/name does not.
   * Only this pointer's segments decide which positions are treated as indexes.
   */
  public boolean equalIgnoringIndexes(JSONPointer other) {
    if (other == this) {
      return true;
    }
    int length = segments.length;
    if (length != other.segments.length) {
      return false;
    }
    for (int i = 0; i < length; i++) {
      Segment s = segments[i];
      Segment o = other.segments[i];
      if (s.index >= 0) {
        if (o.index < 0) {
          return false;
        }
        // any index matches any other index
      }
      else if (!s.equals(o)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Join two pointers. The result starts with {@code this} and ends with the given pointer.
   * For example, if
   * <ul>
   *   <li>pointer = /description/features
   *   <li>suffix = /colour/0
   * </ul>
   * Then pointer.{@link #join(JSONPointer)} returns {@code /description/features/colour/0}
   *
   * @param suffix the pointer to append
   * @return the joined pointer
   */
  public JSONPointer join(JSONPointer suffix) {
    int currentLength = segments.length;
    // Returning an operand unchanged is possible because pointers are immutable.
    if (currentLength == 0) {
      return suffix;
    }

    int newLength = suffix.segments.length;
    if (newLength == 0) {
      return this;
    }

    Segment[] result = Arrays.copyOf(segments, currentLength + newLength);
    System.arraycopy(suffix.segments, 0, result, currentLength, newLength);
    return new JSONPointer(result);
  }

  /**
   * Hashing and equality go through Segment, which looks only at keys, so withKey("0") and
   * withIndex(0) give equal pointers.
   */
  @Override
  public int hashCode() {
    return Arrays.hashCode(segments);
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o == null || o.getClass() != getClass()) {
      return false;
    }
    JSONPointer other = (JSONPointer) o;
    return Arrays.deepEquals(segments, other.segments);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(segments.length * 10);
    for (Segment s: segments) {
      sb.append('/');
      // Index segments print through their decimal key: ROOT.withKey("a/b").withIndex(2) prints
      // "/a~1b/2".
      escape(s.key(), sb);
    }
    return sb.toString();
  }

  /**
   * One step of a pointer; equality and hash use the key alone, so index is extra data read
   * through index().
   */
  @Immutable
  public static final class Segment {
    private final String key;
    private final int index;

    private Segment(String key) {
      this(key, -1);
    }

    private Segment(int index) {
      this(Integer.toString(index), index);
    }

    private Segment(String key, int index) {
      this.key = key;
      this.index = index;
    }

    public int index() {
      return index;
    }

    public String key() {
      return key;
    }

    @Override
    public int hashCode() {
      return key.hashCode();
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (!(o instanceof Segment)) {
        return false;
      }
      Segment other = (Segment) o;
      return key.equals(other.key);
    }

    @Override
    public String toString() {
      return key;
    }
  }

  /**
   * Appends the key unchanged unless it holds '/' or '~'; from the first such character on, '~'
   * becomes "~0" and '/' becomes "~1". Example: "a/b~" appends "a~1b~0".
   */
  private static void escape(String key, StringBuilder result) {
    int length = key.length();
    for (int i = 0; i < length; i++) {
      char c = key.charAt(i);
      if (c == '/' || c == '~') {
        result.append(key, 0, i);
        for (int j = i; j < length; j++) {
          char c1 = key.charAt(j);
          if (c1 == '/') {
            result.append("~1");
          }
          else if (c1 == '~') {
            result.append("~0");
          }
          else {
            result.append(c1);
          }
        }
        return;
      }
    }
    result.append(key);
  }

  /**
   * Walks the expression with cursor p, which rests on a '/' or at the end between calls to next.
   */
  private static final class Parser {

    private final String expression;
    private int p;

    Parser(String expression) {
      // Needs a non-empty expression; parse returns ROOT for "" before constructing a Parser.
      if (expression.charAt(0) != '/') {
        throw new IllegalArgumentException(
            "JSON Pointer expression must be empty or start with '/': \"" + expression + '"');
      }
      this.expression = expression;
      this.p = 0;
    }

    /**
     * Skips the '/' under the cursor and reads the segment after it. "/" yields one empty key and
     * then null; "//" yields two empty keys.
     */
    public Segment next() {
      if (p == expression.length()) {
        return null;
      }
      ++p;

      return nextSegment();
    }

    /**
     * Scans to the next '/' or the end while building a candidate index, which becomes -1 on a
     * non-digit, a leading zero with more digits, or a value above Integer.MAX_VALUE. Example:
     * "12" gives index 12, "012" and "1a" give keys.
     */
    private Segment nextSegment() {
      int start = p;
      long index = 0;
      while (p < expression.length()) {
        char c = expression.charAt(p);
        if (c == '/') {
          break;
        }
        if (c == '~') {
          // A segment that needs unescaping is always a key, never an index.
          return nextSegmentEscaped(start);
        }
        if (index != -1) {
          // After a leading '0' the index is still 0 and p has moved past start, so a following
          // digit makes the segment a key.
          if (c >= '0' && c <= '9' && (p == start || index != 0)) {
            index = index * 10 + (c - '0');
            if (index > Integer.MAX_VALUE) {
              index = -1; // overflow
            }
          }
          else {
            index = -1; // not a valid segment for an index
          }
        }
        ++p;
      }
      return toSegment(start, index);
    }

    private Segment toSegment(int start, long index) {
      // start == p means an empty segment, which becomes an empty key instead of index 0.
      return start == p || index == -1 ? new Segment(expression.substring(start, p)) : new Segment((int) index);
    }

    /**
     * Copies the characters already scanned, then decodes: "~0" gives '~', "~1" gives '/', any
     * other "~x" keeps both characters, and a final '~' is kept. Example: "a~1b~2" gives "a/b~2".
     */
    private Segment nextSegmentEscaped(int start) {
      StringBuilder sb = new StringBuilder();
      sb.append(expression, start, p);
      int length = expression.length();
      while (p < length) {
        char c1 = expression.charAt(p);
        if (c1 == '/') {
          break;
        }
        if (c1 == '~' && p != length - 1) {
          ++p;
          char c2 = expression.charAt(p);
          if (c2 == '0') {
            sb.append('~');
          }
          else if (c2 == '1') {
            sb.append('/');
          }
          else {
            sb.append('~');
            sb.append(c2);
          }
        }
        else {
          sb.append(c1);
        }
        ++p;
      }
      return new Segment(sb.toString());
    }
  }

}
