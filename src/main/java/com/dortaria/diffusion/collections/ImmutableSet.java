package com.dortaria.diffusion.collections;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * ImmutableSet.
 *
 * @param <V> the element type
 */
public class ImmutableSet<V> extends AbstractSet<V> implements Serializable {
    /**
     * For compatibility with {@link Serializable}.
     */
    private static final long serialVersionUID = 6572867770359003254L;
    /**
     * One instance serves every element type; the unchecked cast in empty() works because it never
     * yields an element.
     */
    private static final ImmutableSet<Object> EMPTY = new Empty();
    private final V[] array;

    /**
     * @param <V> the associated element type
     * @return the empty set
     */
    public static <V> ImmutableSet<V> empty() {
        return (ImmutableSet<V>) EMPTY;
    }

    /**
     * @param elements the elements
     * @param <V>      the element type
     * @return the new set
     */
    @SafeVarargs
    public static <V> ImmutableSet<V> of(V... elements) {
        final int length = elements.length;
        if (length == 0) {
            return empty();
        }
        // One element cannot be a duplicate. The varargs array itself becomes the backing array,
        // with no copy.
        if (length == 1) {
            return new ImmutableSet<>(elements);
        }
        // Drops duplicates and keeps first-occurrence order, so (a, b, a) gives [a, b].
        final Set<V> unique = new LinkedHashSet<>(length);
        for (V v : elements) {
            unique.add(v);
        }
        return new ImmutableSet<>(collectionToArray(unique));
    }

    /**
     * @param vs  the collection
     * @param <V> the associated element type
     * @return the new set
     */
    public static <V> ImmutableSet<V> from(Set<? extends V> vs) {
        if (vs.isEmpty()) {
            return empty();
        }
        // An existing ImmutableSet is returned as it is, not copied.
        if (vs instanceof ImmutableSet) {
            return safeCast((ImmutableSet<V>) vs);
        }
        // A Set already has no duplicates, so no further check is needed.
        return new ImmutableSet<>(collectionToArray(vs));
    }

    /**
     * @param vs  the collection
     * @param <V> the associated element type
     * @return the new set
     */
    public static <V> ImmutableSet<V> from(Collection<? extends V> vs) {
        final int length = vs.size();
        if (length == 0) {
            return empty();
        }
        // One element cannot be a duplicate, so the LinkedHashSet pass is skipped.
        if (length == 1) {
            return new ImmutableSet<>(collectionToArray(vs));
        }
        return new ImmutableSet<>(collectionToArray(new LinkedHashSet<>(vs)));
    }

    /**
     * @param vs  the collection
     * @param <V> the associated element type
     * @return the corresponding array
     */
    protected static final <V> V[] collectionToArray(Collection<? extends V> vs) {
        // Reuses the backing array of another ImmutableSet instead of copying it.
        if (vs instanceof ImmutableSet) {
            return safeCast((ImmutableSet<V>) vs).array;
        }

        return (V[]) vs.toArray();
    }

    /**
     * @param vs  the collection
     * @param <V> the associated element type
     * @return the cast collection
     */
    protected static final <V> ImmutableSet<V> safeCast(ImmutableSet<? extends V> vs) {
        return (ImmutableSet<V>) vs;
    }

    /**
     * Constructor.
     *
     * @param array the array
     */
    protected ImmutableSet(V[] array) {
        this.array = array;
    }

    /**
     * @return the underlying array
     */
    protected final V[] array() {
        return array;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Iterator<V> iterator() {
        return new Iterator<V>() {
            private int i;

            @Override
            public boolean hasNext() {
                return i < array.length;
            }

            @Override
            public V next() {
                final int p = i++;
                if (p >= array.length) {
                    throw new NoSuchElementException();
                }
                return array[p];
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int size() {
        return array.length;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean contains(Object o) {
        // Linear scan; Objects.equals lets both null elements and a null argument match.
        for (V v : array) {
            if (Objects.equals(v, o)) {
                return true;
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object[] toArray() {
        // Returns a copy so that callers cannot write into the backing array.
        return Arrays.copyOf(array, array.length);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T[] toArray(T[] a) {
        // An array that is too short is replaced by a new one of its runtime type. Otherwise the
        // inherited method fills it and, if there is room, puts null after the last element.
        if (a.length < array.length) {
            return (T[]) Arrays.copyOf(array, array.length, a.getClass());
        }
        return super.toArray(a);
    }

    /**
     * @param v the element to add
     * @return the necessary set
     */
    public ImmutableSet<V> with(V v) {
        // Returns this when nothing changes, so callers can detect a no-op by identity.
        if (contains(v)) {
            return this;
        }

        // The new element goes last, which keeps insertion order.
        final V[] copy = Arrays.copyOf(array, array.length + 1);
        copy[array.length] = v;

        return new ImmutableSet<>(copy);
    }

    /**
     * @param v the element to remove
     * @return the necessary set
     */
    public ImmutableSet<V> without(V v) {
        return withoutFirst(e -> Objects.equals(e, v));
    }

    /**
     * @param predicate the elements to remove
     * @return the necessary set
     */
    public ImmutableSet<V> without(Predicate<? super V> predicate) {
        final V[] remaining = arrayWithout(predicate);
        // Identity works because arrayWithout returns the same array when the predicate matches
        // nothing.
        return remaining == array
                ? this
                : new ImmutableSet<V>(remaining);
    }

    /**
     * @param predicate the elements to remove
     * @return the necessary array
     */
    protected final V[] arrayWithout(Predicate<? super V> predicate) {
        // Copies only at the first match. j counts kept elements, and the ones before that match
        // are already in place in the copy. For [a, b, c, d] without b, c moves to index 1 and d
        // to 2, and the result is trimmed to length 3.
        V[] temporary = null;
        int j = 0;

        for (V v : array) {
            if (!predicate.test(v)) {
                if (temporary != null) {
                    temporary[j] = v;
                }
                ++j;
            } else if (temporary == null) {
                temporary = Arrays.copyOf(array, array.length);
            }
        }

        return temporary == null
                ? array
                : Arrays.copyOf(temporary, j);
    }

    /**
     * @param predicate the element to remove
     * @return the necessary set
     */
    public ImmutableSet<V> withoutFirst(Predicate<? super V> predicate) {
        final V[] remaining = arrayWithoutFirst(predicate);
        return remaining == array
                ? this
                : new ImmutableSet<V>(remaining);
    }

    /**
     * @param predicate the element to remove
     * @return the necessary array
     */
    protected final V[] arrayWithoutFirst(Predicate<? super V> predicate) {
        for (int i = 0; i < array.length; ++i) {
            if (predicate.test(array[i])) {
                return arrayWithout(array, i);
            }
        }
        return array;
    }

    /**
     * @param source the array
     * @param index  the index to remove
     * @param <V>    the element type
     * @return the necessary array
     */
    protected static final <V> V[] arrayWithout(final V[] source, final int index) {
        // Removing index 1 from [a, b, c]: the copy is [a, b], then one element (c) is shifted
        // onto index 1, giving [a, c].
        final V[] result = Arrays.copyOf(source, source.length - 1);
        System.arraycopy(source, index + 1, result, index, result.length - index);
        return result;
    }

    /**
     * @param vs the collection of elements to add
     * @return the necessary set
     */
    public ImmutableSet<V> withAll(Collection<? extends V> vs) {
        // Returns this when nothing is new. Otherwise existing elements keep their order and new
        // ones follow.
        if (containsAll(vs)) {
            return this;
        }

        final Set<V> temporary = new LinkedHashSet<>(size() + vs.size());

        temporary.addAll(this);
        temporary.addAll(vs);

        return new ImmutableSet<>(collectionToArray(temporary));
    }

    /**
     * The empty set.
     */
    private static final class Empty extends ImmutableSet<Object> {
        /**
         * For compatibility with {@link Serializable}.
         */
        private static final long serialVersionUID = -8322723896851598648L;

        private Empty() {
            // A zero-length array lets methods that are not overridden, such as toArray(), behave
            // as for an empty set.
            super(new Object[0]);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Iterator<Object> iterator() {
            return Collections.emptyIterator();
        }

        @Override
        public boolean contains(final Object obj) {
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean containsAll(Collection<?> c) {
            return c.isEmpty();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object[] toArray(Object[] a) {
            // Per the Collection contract, null goes right after the last element, here at index
            // 0.
            if (a.length > 0) {
                a[0] = null;
            }
            return a;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int size() {
            return 0;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isEmpty() {
            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void forEach(Consumer<? super Object> action) {
            Objects.requireNonNull(action);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean removeIf(Predicate<? super Object> filter) {
            Objects.requireNonNull(filter);
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Spliterator<Object> spliterator() {
            return Spliterators.emptySpliterator();
        }
    }
}
