/*
 * Caches values in a ConcurrentHashMap that only grows, since no method removes entries; each call
 * delegates straight to the map.
 */
package com.dortaria.diffusion.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.jcip.annotations.ThreadSafe;

/**
 * A very simple cache that never removes any values.
 *
 */
@ThreadSafe
public class SimpleCache<K, V> implements Cache<K, V> {
    private final Map<K, V> cached = new ConcurrentHashMap<>();

    @Override
    public V get(K key) {
        return cached.get(key);
    }

    @Override
    public void put(K key, V value) {
        cached.put(key, value);
    }

    @Override
    public V computeIfAbsent(K key, Function<? super K, ? extends V> compute) {
        // Atomic per key: compute runs at most once for an absent key, and a null result stores
        // nothing.
        return cached.computeIfAbsent(key, compute);
    }

}
