package com.dortaria.diffusion.collections;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.jcip.annotations.NotThreadSafe;

/**
 * An expandable array that starts at index zero and gets values by index.
 *
 * @param <E> the element type
 */
@NotThreadSafe
public final class ExpandableArray<E> implements Iterable<E> {
    /**
     * Starting array length used by the no-argument constructor; it is not a limit, since set
     * grows the array as needed.
     */
    private static final int INITIAL_CAPACITY = 256;

    private Object[] elementData;

    /**
     * Constructor.
     */
    public ExpandableArray() {
        this(INITIAL_CAPACITY);
    }

    /**
     * Constructor.
     *
     * @param initialCapacity the initial capacity
     */
    public ExpandableArray(int initialCapacity) {
        elementData = new Object[initialCapacity];
    }

    /**
     * See {@link ArrayList#ensureCapacity(int)}.
     *
     * @param minCapacity the desired minimum capacity
     */
    public void ensureCapacity(int minCapacity) {
        int oldCapacity = elementData.length;
        // The array only grows, never shrinks; a request at or below the current length is
        // ignored.
        if (minCapacity - oldCapacity > 0) {
            grow(minCapacity, oldCapacity);
        }
    }

    /**
     * Grow the backing array by half its size, or to {@code minCapacity} if that is larger.
     *
     * @param minCapacity the desired minimum capacity
     * @param oldCapacity the current capacity
     */
    private void grow(int minCapacity, int oldCapacity) {
        // New length is 1.5 times the old: 256 becomes 384. If that is still short, minCapacity is
        // used, so set(1000, x) on 256 slots gives 1001.
        int newCapacity = oldCapacity + (oldCapacity >> 1);
        if (newCapacity - minCapacity < 0) {
            newCapacity = minCapacity;
        }
        elementData = Arrays.copyOf(elementData, newCapacity);
    }

    /**
     * Set the {@code i}'th element, increasing capacity as required.
     *
     * @param i the index
     * @param e the new value
     */
    public void set(int i, E e) {
        // Index i needs length i + 1. A negative i asks for no growth, so the store below throws
        // ArrayIndexOutOfBoundsException.
        ensureCapacity(i + 1);
        elementData[i] = e;
    }

    /**
     * Set the {@code i}'th element and return the previous value, increasing capacity as required.
     *
     * @param i the index
     * @param newValue the new value
     * @return the old value
     */
    public E getAndSet(int i, E newValue) {
        // Reads through get, so a slot past the current length reports null as its old value.
        E result = get(i);
        set(i, newValue);
        return result;
    }

    /**
     * Get the {@code i}'th element.
     *
     * @param i the index
     * @return the indexed element or {@code null}
     */
    public E get(int i) {
        // Indexes past the end, and negative ones, read as null like unset slots instead of
        // throwing.
        if (i < 0 || i >= elementData.length) {
            return null;
        }
        return getUnchecked(i);
    }

    /**
     * Get the {@code i}'th element with no bounds checking.
     * <em>May throw {@link ArrayIndexOutOfBoundsException}</em>
     *
     * @param i the index
     * @return the indexed element or {@code null}
     */
    @SuppressWarnings("unchecked")
    public E getUnchecked(int i) {
        return (E) elementData[i];
    }

    /**
     * If the {@code i}'th element is {@code null} then compute a value using {@code supplier} and set it.
     *
     * @param i        the index
     * @param supplier the supplier
     * @return the value
     */
    public E computeIfAbsent(int i, Supplier<? extends E> supplier) {
        // Grows first so the unchecked read stays in bounds. If the supplier returns null the slot
        // stays absent and the next call asks the supplier again.
        ensureCapacity(i + 1);
        final E existing = getUnchecked(i);
        if (existing != null) {
            return existing;
        }

        final E newValue = supplier.get();
        elementData[i] = newValue;
        return newValue;
    }

    /**
     * Find the next non-null element after index {@code old}.
     *
     * @param old the starting index
     * @return the new index or {@code -1}
     */
    private int findNext(int old) {
        final int length = elementData.length;
        // Null slots are gaps, not elements, so iteration visits only non-null values, in index
        // order.
        for (int i = old + 1; i < length; ++i) {
            if (elementData[i] != null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Iterator<E> iterator() {
        return new Iterator<E>() {
            // Holds the index of the next non-null slot, or -1 once none are left.
            private int next = findNext(-1);

            @Override
            public boolean hasNext() {
                return next >= 0;
            }

            @Override
            public E next() {
                if (next < 0) {
                    throw new NoSuchElementException();
                }

                final E result = getUnchecked(next);
                next = findNext(next);
                return result;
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
    public void forEach(Consumer<? super E> action) {
        // Same walk as the iterator, but with no iterator object.
        for (int i = findNext(-1); i >= 0; i = findNext(i)) {
            action.accept(getUnchecked(i));
        }
    }
}
