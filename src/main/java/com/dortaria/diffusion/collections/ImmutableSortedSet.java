/*
 * Keeps the elements in one array sorted by natural ordering and without duplicates, and swaps the
 * inherited linear scans for binary searches over that array. The factories drop duplicates
 * through a HashSet and then sort. Each modifier returns the same instance when nothing changes,
 * and otherwise wraps a new array. subSet, headSet and tailSet copy the selected range rather than
 * returning live views. Elements must be mutually Comparable, since no comparator is ever used.
 */
package com.dortaria.diffusion.collections;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Immutable sorted set.
 *
 * @param <V> the element type
 */
public class ImmutableSortedSet<V>
        extends ImmutableSet<V>
        implements java.util.SortedSet<V> {
    /**
     * For compatibility with {@link Serializable}.
     */
    private static final long serialVersionUID = -3298810119747018748L;
    /**
     * Holds no elements, so empty() can cast this one instance to any element type.
     */
    private static final ImmutableSortedSet<Object> EMPTY = new Empty();

    /**
     * @param <V> the associated element type
     * @return the empty set
     */
    public static <V> ImmutableSortedSet<V> empty() {
        return (ImmutableSortedSet<V>) EMPTY;
    }

    /**
     * @param elements the elements
     * @param <V>      the element type
     * @return the new set
     */
    @SafeVarargs
    public static <V> ImmutableSortedSet<V> of(V... elements) {
        final int length = elements.length;
        if (length == 0) {
            return empty();
        }
        if (length == 1) {
            // A single element needs neither deduplication nor sorting, so the varargs array
            // itself becomes the backing array.
            return new ImmutableSortedSet<>(elements);
        }
        // The HashSet loses the caller's order, which is harmless because toSortedArray sorts the
        // result afterwards.
        final Set<V> unique = new HashSet<>(length);
        for (V v : elements) {
            unique.add(v);
        }
        return new ImmutableSortedSet<>(toSortedArray(unique));
    }

    /**
     * @param vs  the collection
     * @param <V> the associated element type
     * @return the new set
     */
    public static <V> ImmutableSortedSet<V> from(Set<? extends V> vs) {
        if (vs.isEmpty()) {
            return empty();
        }
        // Returned unchanged, because its array is already sorted and free of duplicates.
        if (vs instanceof ImmutableSortedSet) {
            return (ImmutableSortedSet<V>) vs;
        }
        return new ImmutableSortedSet<>(toSortedArray(vs));
    }

    /**
     * @param vs  the collection
     * @param <V> the associated element type
     * @return the new set
     */
    public static <V> ImmutableSortedSet<V> from(Collection<? extends V> vs) {
        final int length = vs.size();
        if (length == 0) {
            return empty();
        }
        if (length == 1) {
            // One element is trivially sorted and unique, so the array from collectionToArray is
            // used as it is.
            return new ImmutableSortedSet<>(collectionToArray(vs));
        }
        return new ImmutableSortedSet<>(toSortedArray(new HashSet<>(vs)));
    }

    /**
     * @param vs  the set
     * @param <V> the associated type
     * @return the array
     */
    private static <V> V[] toSortedArray(Set<? extends V> vs) {
        final V[] sorted = collectionToArray(vs);
        // Sorts in place by natural ordering, so elements that are not Comparable fail here with
        // ClassCastException.
        Arrays.sort(sorted);
        return sorted;
    }

    /**
     * @param sorted the elements, already sorted
     */
    private ImmutableSortedSet(V[] sorted) {
        super(sorted);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean contains(Object o) {
        // Binary search is valid only because the backing array is kept sorted; an argument of an
        // incomparable type throws ClassCastException instead of returning false.
        return Arrays.binarySearch((V[]) array(), (V) o) >= 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final ImmutableSortedSet<V> with(V v) {
        final V[] array = array();
        final int bs = Arrays.binarySearch(array, v);
        if (bs >= 0) {
            return this;
        }

        // A negative search result encodes the insertion point as -(point) - 1. For [2, 5, 9] with
        // v = 7, bs is -3 and i is 2. Elements from index 2 shift right by one, and 7 fills the
        // gap, giving [2, 5, 7, 9].
        final int i = -bs - 1;
        final V[] copy = Arrays.copyOf(array, array.length + 1);
        System.arraycopy(array, i, copy, i + 1, copy.length - i - 1);
        copy[i] = v;
        return new ImmutableSortedSet<>(copy);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final ImmutableSortedSet<V> without(V v) {
        final V[] array = array();
        final int bs = Arrays.binarySearch(array, v);
        if (bs < 0) {
            return this;
        }

        // Removing one index from a sorted array leaves it sorted, so the copy can be wrapped
        // directly.
        return new ImmutableSortedSet<>(arrayWithout(array, bs));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final ImmutableSortedSet<V> withoutFirst(Predicate<? super V> predicate) {
        final V[] remaining = arrayWithoutFirst(predicate);
        // The shared helper returns the same array when nothing matched, so an identity check
        // tells whether a new set is needed.
        return remaining == array()
                ? this
                : new ImmutableSortedSet<V>(remaining);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final ImmutableSortedSet<V> without(final Predicate<? super V> predicate) {
        final V[] remaining = arrayWithout(predicate);
        return remaining == array()
                ? this
                : new ImmutableSortedSet<V>(remaining);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final ImmutableSortedSet<V> withAll(Collection<? extends V> vs) {
        if (containsAll(vs)) {
            return this;
        }

        // The merged elements lose their order in the HashSet; toSortedArray restores it below.
        final Set<V> temporary = new HashSet<>(size() + vs.size());
        temporary.addAll(this);
        temporary.addAll(vs);

        return new ImmutableSortedSet<>(toSortedArray(temporary));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Comparator<? super V> comparator() {
        // Null is the SortedSet signal for natural ordering, which matches the comparator-less
        // sort and searches.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public final java.util.SortedSet<V> subSet(V fromElement, V toElement) {
        final V[] array = array();
        final int bs = Arrays.binarySearch(array, fromElement);
        // Both bounds become insertion points, and a found toElement marks the exclusive end. For
        // [1, 3, 5, 7], subSet(2, 7) gives start 1 and end 3, so the result is [3, 5].
        final int start = bs >= 0 ? bs : -bs - 1;

        final int bs2 = Arrays.binarySearch(array, toElement);
        final int end = bs2 >= 0 ? bs2 : -bs2 - 1;

        if (start == end) {
            return empty();
        }
        if (start == 0 && end == array.length) {
            return this;
        }

        // Array.newInstance keeps the runtime component type of the backing array rather than
        // forcing Object[].
        final V[] subset = (V[]) Array.newInstance(array.getClass().getComponentType(), end - start);
        System.arraycopy(array, start, subset, 0, subset.length);
        return new ImmutableSortedSet<>(subset);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final ImmutableSortedSet<V> headSet(V toElement) {
        final V[] array = array();
        final int bs = Arrays.binarySearch(array, toElement);
        // A found toElement becomes the exclusive end, so headSet(5) on [1, 3, 5] keeps [1, 3].
        final int i = bs >= 0 ? bs : -bs - 1;

        if (i == 0) {
            return empty();
        }
        if (i == array.length) {
            return this;
        }

        return new ImmutableSortedSet<>(Arrays.copyOf(array, i));
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public final java.util.SortedSet<V> tailSet(V fromElement) {
        final V[] array = array();
        final int bs = Arrays.binarySearch(array, fromElement);
        // A found fromElement is included, so tailSet(3) on [1, 3, 5] keeps [3, 5].
        final int i = bs >= 0 ? bs : -bs - 1;

        if (i == array.length) {
            return empty();
        }
        if (i == 0) {
            return this;
        }

        final V[] tail = (V[]) Array.newInstance(array.getClass().getComponentType(), array.length - i);
        System.arraycopy(array, i, tail, 0, tail.length);
        return new ImmutableSortedSet<>(tail);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final V first() {
        if (isEmpty()) {
            throw new NoSuchElementException();
        }
        return array()[0];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final V last() {
        if (isEmpty()) {
            throw new NoSuchElementException();
        }
        final V[] array = array();
        return array[array.length - 1];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean containsAll(Collection<?> c) {
        // Both sides are in the same sorted order, so one cursor i moves forward only through this
        // array, and every element of c must be met before it runs out. For this = [1, 3, 5] and c
        // = [3, 5], the cursor passes 1, stops on 3, then stops on 5, giving true. For c = [2], it
        // passes every element and returns false.
        if (c instanceof ImmutableSortedSet) {
            final V[] array = array();
            int i = 0;
            for (Object other : c) {
                for (; ; ) {
                    if (i == array.length) {
                        return false;
                    }
                    final V v = array[i++];
                    if (other.equals(v)) {
                        break;
                    }
                }
            }
            return true;
        }
        return super.containsAll(c);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean equals(Object other) {
        if (other instanceof ImmutableSortedSet) {
            // Two sorted, duplicate-free arrays hold the same set exactly when they are equal
            // position by position, which avoids a contains call per element.
            return Arrays.equals(array(), ((ImmutableSortedSet<?>) other).array());
        }
        return super.equals(other);
    }

    /**
     * The empty sorted set.
     */
    private static final class Empty extends ImmutableSortedSet<Object> {
        /**
         * For compatibility with {@link Serializable}.
         */
        private static final long serialVersionUID = -211973730908994093L;

        /**
         * Overrides the lookups below so that the empty set answers directly, without searching
         * its zero-length array.
         */
        private Empty() {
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
            // Follows the Collection.toArray rule of setting the slot after the last element to
            // null when the supplied array is longer.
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
