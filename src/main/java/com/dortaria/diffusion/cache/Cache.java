package com.dortaria.diffusion.cache;

import java.util.function.Function;

/**
 * A cache for expensive to generate objects.
 */
public interface Cache<K, V> {

    /**
     * Get the value if it is cached.
     *
     * @param key Must not be null
     *
     * @return The cached value or null if there is no value cached for this key
     */
    V get(K key);

    /**
     * Cache an item.
     *
     * @param key Must not be null
     * @param value Must not be null
     */
    void put(K key, V value);

    /**
     * If present use the cached value. If absent compute the value and add
     * to the cache.
     *
     * @param key Must not be null
     * @param compute Method for computing the value
     *
     * @return The cached or computed value
     */
    V computeIfAbsent(K key, Function<? super K, ? extends V> compute);

}
