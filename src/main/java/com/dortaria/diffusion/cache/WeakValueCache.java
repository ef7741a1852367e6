/*
 * Caches values through weak references held in a concurrent map, so a value stays cached only
 * while something else holds it strongly. Each stored reference is registered with one shared
 * queue, and once the collector clears a value, clean drains that queue and removes the matching
 * keys. Cleaning runs on the period handed out by getPeriodicTask, and also during put once the
 * map outgrows a threshold.
 */
package com.dortaria.diffusion.cache;

import com.dortaria.diffusion.util.concurrent.scheduled.Periodic;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import net.jcip.annotations.ThreadSafe;

/**
 * A cache that uses weak references to cache values. Can be used for caching computed values that are referenced
 * elsewhere.
 *
 */
@ThreadSafe
public final class WeakValueCache<K, V> implements Cache<K, V>, Periodic {

    private final ConcurrentMap<K, KeyReference<K, V>> cache = new ConcurrentHashMap<>(1000, 0.75f, 4);
    private final ReferenceQueue<V> deadQueue = new ReferenceQueue<>();
    private final long cleanPeriodMillis;
    private final AtomicInteger putCount = new AtomicInteger();
    /**
     * Size above which a put-triggered clean happens; it starts at 1024 and only ever doubles.
     */
    private volatile long flushOnPutThreshold = 1024L;

    /**
     * Create a cache with the specified clean period.
     *
     * @param cleanPeriodMillis The period between cleanups in milliseconds
     */
    public WeakValueCache(long cleanPeriodMillis) {
        this.cleanPeriodMillis = cleanPeriodMillis;
    }

    @Override
    public Pair<Long, Runnable> getPeriodicTask() {
        return Pair.of(cleanPeriodMillis, this::clean);
    }

    private void clean() {
        while (true) {
            final Reference<? extends V> reference = deadQueue.poll();
            if (reference == null) {
                break;
            }
            // Every reference enqueued on deadQueue was built by put as a KeyReference, so this
            // cast holds.
            final KeyReference<K, V> keyReference = (KeyReference<K, V>) reference;
            cache.remove(keyReference.key);
        }
    }

    int size() {
        return cache.size();
    }

    @Override
    public V get(K key) {
        final WeakReference<V> reference = cache.get(key);
        if (reference != null) {
            // Returns null when the value was already collected but clean has not yet removed its
            // entry.
            return reference.get();
        }
        return null;
    }

    @Override
    public void put(K key, V value) {
        cache.put(key, new KeyReference<>(key, Objects.requireNonNull(value, "Null values may not be cached"), deadQueue));
        adjustThreshold();
    }

    @Override
    public V computeIfAbsent(K key, Function<? super K, ? extends V> compute) {
        V existing = get(key);
        if (existing != null) {
            return existing;
        }
        // A null result from compute makes put throw NullPointerException, so nothing is cached
        // for it.
        V value = compute.apply(key);
        put(key, value);
        return value;
    }

    private void adjustThreshold() {
        // The 0x03ff mask keeps the low ten bits, so the size check runs only on every 1024th put
        // (counts 1024, 2048, and so on).
        if ((putCount.incrementAndGet() & 0x03ff) == 0) {
            int oldSize = size();
            if (oldSize > flushOnPutThreshold) {
                clean();
                int newSize = size();
                // Example: 3000 entries before cleaning and 1600 after gives 1600 > 1500, so the
                // threshold doubles from 1024 to 2048.
                if (newSize > (oldSize >> 1)) {
                    // If at least half the cache is still getting used
                    // then allow it to grow.
                    flushOnPutThreshold <<= 1;
                }
            }
        }
    }

    private static class KeyReference<K, V> extends WeakReference<V> {
        private final K key;

        KeyReference(K key, V referent, ReferenceQueue<V> q) {
            super(referent, q);
            this.key = key;
        }
    }

}
