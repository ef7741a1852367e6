/*
 * Stores non-null values by JSONPointer in a tree of Entry nodes, one per segment, under a root
 * Entry for ROOT. put walks and extends the tree, get and getEntry walk it, and size counts only
 * nodes holding a value, kept current by Entry.setValue and removeDescendants. descendants and
 * intersection build new maps that link subtrees of this map rather than copy them. Iteration
 * yields valued entries in pre-order, or in post-order through postOrder, with siblings in
 * insertion order.
 */
package com.dortaria.diffusion.datatype.json.impl;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Objects;

import com.dortaria.diffusion.datatype.json.impl.JSONPointer.Segment;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public final class JSONPointerMap<T> implements Iterable<JSONPointerMap<T>.Entry> {

  /**
   * Returned by descendants whenever the path has no node, so those misses all share this one
   * instance.
   */
  private static final JSONPointerMap<Object> EMPTY = new JSONPointerMap<>();
  /**
   * Holds a value only after a put at ROOT; its segment is null.
   */
  private final Entry root;
  /**
   * Counts nodes holding a value, not all nodes.
   */
  private int size;

  public JSONPointerMap() {
    this.root = new Entry(null, JSONPointer.ROOT);
  }

  /**
   * Follows existing nodes while segments match, then creates one node per remaining segment; the
   * created intermediate nodes stay valueless. Example: on an empty map put(/a/b, v) creates a and
   * b and size becomes 1; a later put(/a, w) reuses a and size becomes 2.
   */
  public T put(JSONPointer pointer, T value) {
    T v = Objects.requireNonNull(value);

    Iterator<Segment> i = pointer.segments().iterator();
    Entry node = root;
    while (i.hasNext()) {
      Segment s = i.next();
      // Matching compares keys only, so withIndex(2) and withKey("2") reach the same node.
      Entry c = node.findChild(s);
      if (c == null) {
        // Once a segment has no node, nothing deeper can exist, so the rest are added without
        // searching.
        node = node.addChild(s);
        break;
      }
      // pointer corresponds to an existing node
      node = c;
    }
    // pointer corresponds to a node still to be added
    while (i.hasNext()) {
      node = node.addChild(i.next());
    }
    return node.setValue(v);
  }

  /**
   * False for a node that exists only to hold children.
   */
  public boolean contains(JSONPointer pointer) {
    return get(pointer) != null;
  }

  public T get(JSONPointer pointer) {
    Entry n = getEntry(pointer);
    if (n != null) {
      return n.getValue();
    }
    return null;
  }

  /**
   * Returns the node even when it has no value; null when some segment has no node.
   */
  public Entry getEntry(JSONPointer pointer) {
    Entry result = root;
    for (Segment s : pointer.segments()) {
      result = result.findChild(s);
      if (result == null) {
        return null;
      }
    }
    return result;
  }

  /**
   * The map of the values at and below {@code pointer}.
   */
  JSONPointerMap<T> descendants(JSONPointer pointer) {
    // Recreates valueless nodes down to the pointer's parent and attaches this map's own entry for
    // the pointer, so both maps share that subtree and the size is its count. Example: with /a=1,
    // /a/b=2, /c=3, descendants(/a) holds /a=1 and /a/b=2, size 2.
    List<Segment> segments = pointer.segments();
    int n = segments.size();
    if (n == 0) {
      return this;
    }
    Entry thisNode = root;
    JSONPointerMap<T> result = new JSONPointerMap<>();
    Entry resultNode = result.root;
    for (int i = 0; i < n - 1; i++) {
      Segment s = segments.get(i);
      thisNode = thisNode.findChild(s);
      if (thisNode == null) {
        return empty();
      }
      resultNode = resultNode.addChild(s);
    }
    Entry last = thisNode.findChild(segments.get(n - 1));
    if (last == null) {
      return empty();
    }
    resultNode.children.add(last);
    result.size = last.count();
    return result;
  }

  /**
   * The map of the values on the path to the given {@code pointer}, together
   * with the values at and below it.
   */
  JSONPointerMap<T> intersection(JSONPointer pointer) {
    // Values on the path are copied onto new nodes through setValue, which counts them, and a
    // broken path returns the ancestors found so far. Example: with /a=1, /a/b=2, /a/b/c=3, /x=4,
    // intersection(/a/b) holds the first three, size 3; intersection(/a/z) holds only /a=1.
    List<Segment> segments = pointer.segments();
    int n = segments.size();
    if (n == 0) {
      return this;
    }
    Entry thisNode = root;
    JSONPointerMap<T> result = new JSONPointerMap<>();
    Entry resultNode = result.root;
    // The root lies on every path, so its value is copied first.
    if (thisNode.value != null) {
      resultNode.setValue(thisNode.value);
    }
    for (int i = 0; i < n - 1; i++) {
      Segment s = segments.get(i);
      thisNode = thisNode.findChild(s);
      if (thisNode == null) {
        return result;
      }
      resultNode = resultNode.addChild(s);
      if (thisNode.value != null) {
        resultNode.setValue(thisNode.value);
      }
    }
    Entry last = thisNode.findChild(segments.get(n - 1));
    if (last == null) {
      return result;
    }
    resultNode.children.add(last);
    // Uses += because size already counts the ancestor values set above.
    result.size += last.count();
    return result;
  }

  private static <T> JSONPointerMap<T> empty() {
    @SuppressWarnings("unchecked")
    JSONPointerMap<T> result = (JSONPointerMap<T>) EMPTY;
    return result;
  }

  public int size() {
    return size;
  }

  /**
   * Depth-first pre-order over an explicit stack, descending into valueless nodes without
   * returning them. Example: after puts of /a, /b, /a/c the order is /a, /a/c, /b.
   */
  @Override
  public Iterator<Entry> iterator() {
    Deque<Entry> stack = new ArrayDeque<>();
    stack.push(root);
    return new AbstractEntryIterator() {
      @Override
      protected Entry nextWithValue() {
        for (;;) {
          Entry r = stack.poll();
          if (r == null) {
            return null;
          }
          // push in reverse order to maintain the order
          ListIterator<Entry> reverseChildren = r.children.listIterator(r.children.size());
          while (reverseChildren.hasPrevious()) {
            stack.push(reverseChildren.previous());
          }
          if (r.value != null) {
            // must push its children first so they are taken before its siblings
            return r;
          }
        }
      }
    };
  }

  /**
   * Child cursor for one node in postOrder; nextChild hands out each child once, in list order,
   * then null.
   */
  @NotThreadSafe
  private final class PostOrderState {
    private final Entry node;
    private int nextChild = 0;

    PostOrderState(Entry node) {
      this.node = node;
    }

    public Entry nextChild() {
      List<Entry> children = node.children;
      if (nextChild >= children.size()) {
        return null;
      }
      return children.get(nextChild++);
    }
  }

  /**
   * Returns a node only after all its children; a leaf child is returned directly without pushing
   * state for it. Example: with /a=1, /a/b=2, /c=3 the order is /a/b, /a, /c, and a valued root
   * comes last.
   */
  public Iterator<Entry> postOrder() {
    Deque<PostOrderState> stack = new ArrayDeque<>();
    stack.push(new PostOrderState(root));
    return new AbstractEntryIterator() {
      @Override
      protected Entry nextWithValue() {
        for (;;) {
          PostOrderState r = stack.peek();
          if (r == null) {
            return null;
          }
          Entry c = r.nextChild();
          if (c == null) {
            // All children are done, so the node leaves the stack and is returned now if it holds
            // a value.
            stack.pop();
            if (r.node.value != null) {
              return r.node;
            }
          }
          else if (c.children.isEmpty()) {
            if (c.value != null) {
              return c;
            }
          }
          else {
            stack.push(new PostOrderState(c));
          }
        }
      }
    };
  }

  /**
   * Keeps one entry fetched ahead: the constructor loads the first, next returns it and loads the
   * following one, and a null from nextWithValue ends the iteration.
   */
  private abstract class AbstractEntryIterator implements Iterator<Entry> {
    private Entry next;

    AbstractEntryIterator() {
      next = nextWithValue();
    }

    @Override
    public final boolean hasNext() {
      return next != null;
    }

    @Override
    public final Entry next() {
      if (next == null) {
        throw new NoSuchElementException();
      }
      Entry result = next;
      next = nextWithValue();
      return result;
    }

    @Override
    public final void remove() {
      throw new UnsupportedOperationException();
    }

    protected abstract Entry nextWithValue();
  }

  @Override
  public String toString() {
    // Output looks like {/a=1, /a/b=2}; a valued root prints as "=" and its value, since ROOT
    // prints empty.
    StringBuilder sb = new StringBuilder(size * 10);
    sb.append('{');
    Iterator<Entry> x = iterator();
    while (x.hasNext()) {
      // A length above 1 means an entry already follows the brace, so a separator is needed.
      if (sb.length() > 1) {
        sb.append(", ");
      }
      sb.append(x.next());
    }
    sb.append('}');
    return sb.toString();
  }

  /**
   * A node whose pointer is the full path from the root and whose value is null while it only
   * holds children. As an inner class, its size updates apply to the map that created it.
   */
  @NotThreadSafe
  public final class Entry {
    private final Segment segment;
    private final JSONPointer pointer;
    private T value;
    private final List<Entry> children = new ArrayList<>();

    private Entry(Segment segment, JSONPointer pointer) {
      this.segment = segment;
      this.pointer = pointer;
    }

    /**
     * Values in this subtree including this node, recomputed by full recursion on each call.
     */
    private int count() {
      int result = value != null ? 1 : 0;
      for (Entry c: children) {
        result += c.count();
      }
      return result;
    }

    /**
     * Derives the child's pointer from this node's, so pointers always match tree position; it
     * does not check for an existing child.
     */
    private Entry addChild(Segment s) {
      Entry c = new Entry(s, pointer.withSegment(s));
      children.add(c);
      return c;
    }

    /**
     * Linear scan in insertion order, matching on segment key.
     */
    private Entry findChild(Segment s) {
      for (Entry c : children) {
        if (s.equals(c.segment)) {
          return c;
        }
      }
      return null;
    }

    public JSONPointer getPointer() {
      return pointer;
    }

    public T getValue() {
      return value;
    }

    /**
     * Null is rejected, so this cannot clear a value; size grows only when the node had none.
     */
    public T setValue(T newValue) {
      T previous = value;
      value = Objects.requireNonNull(newValue);
      if (previous == null) {
        ++size;
      }
      return previous;
    }

    /**
     * Drops every node below this one and subtracts their values from size, keeping this node's
     * own value. Example: with /a=1, /a/b=2, /a/b/c=3, calling it on /a returns 2 and size becomes
     * 1.
     */
    public int removeDescendants() {
      int removed = 0;
      for (Entry c : children) {
        removed += c.count();
      }
      children.clear();
      size -= removed;
      return removed;
    }

    /**
     * Counts direct children holding a value, not nodes or deeper values.
     */
    public int numberOfChildren() {
      int result = 0;
      for (Entry c : children) {
        result += c.value != null ? 1 : 0;
      }
      return result;
    }

    @Override
    public String toString() {
      return pointer + "=" + value;
    }
  }

}
