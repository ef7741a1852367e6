package com.dortaria.diffusion.collections;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import net.jcip.annotations.ThreadSafe;

/**
 * Set of interned values. The correspondence is one--to--one and weakly referenced.
 *
 * @param <E> the element type
 */
@ThreadSafe
public final class WeakInternSet<E> implements InternSet<E> {
    /**
     * Values are weak references because WeakHashMap holds values strongly. A value equal to its
     * key would otherwise keep the entry alive for ever.
     */
    private final Map<E, WeakReference<E>> set;

    /**
     * Constructor.
     */
    public WeakInternSet() {
        this(1024, 0.75f);
    }

    /**
     * Constructor.
     *
     * @param initialCapacity the initial capacity
     * @param loadFactor      the load factor
     */
    public WeakInternSet(int initialCapacity, float loadFactor) {
        set = new WeakHashMap<>(initialCapacity, loadFactor);
    }

    /**
     * Synchronized because WeakHashMap is not thread-safe.
     */
    @Override
    public synchronized E intern(E e) {
        // Null is never stored and is handed straight back.
        if (e == null) {
            return null;
        }

        final Reference<E> reference = set.get(e);
        if (reference != null) {
            // The referent may already be cleared while the entry remains; then e becomes the
            // interned value in its place.
            final E existing = reference.get();
            if (existing != null) {
                return existing;
            }
        }

        set.put(e, new WeakReference<>(e));
        return e;
    }
}
