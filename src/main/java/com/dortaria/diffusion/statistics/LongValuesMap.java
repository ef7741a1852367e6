package com.dortaria.diffusion.statistics;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.Collectors;

import net.jcip.annotations.NotThreadSafe;

/**
 * A {@link HashMap} that stores arrays of {@code long} values associated with the map keys.
 *
 */
@NotThreadSafe // N.B LongValuesMap is not thread safe as it extends HashMap
public final class LongValuesMap<K> extends HashMap<K, long[]> {

    private static final long serialVersionUID = -3426705080344112396L;
    
    /**
     * Overridden because HashMap would hash long[] values by identity; here arrays hash by
     * content. Summing entry hashes keeps the result independent of iteration order.
     */
    @Override
    public int hashCode() {
        return entrySet()
                .stream()
                .mapToInt(e -> e.getKey().hashCode() * 31 + Arrays.hashCode(e.getValue()))
                .sum();
    }
    
    @SuppressWarnings("unchecked") // Cast to LongValuesMap is unchecked
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof LongValuesMap)) {
            return false;
        }
        // Arrays.equals compares values by content, matching hashCode, rather than by reference as
        // HashMap would.
        LongValuesMap<K> other = (LongValuesMap<K>) o;
        if (size() != other.size()) {
            return false;
        }
        // Each entry is looked up in the other map by key, so iteration order does not matter.
        Iterator<Map.Entry<K, long[]>> thisIterator = entrySet().iterator();
        // N.B. Assertion of no concurrent modification here
        while (thisIterator.hasNext()) {
            Map.Entry<K, long[]> thisEntry = thisIterator.next();
            if (
                    !other.containsKey(thisEntry.getKey()) ||
                    !Arrays.equals(thisEntry.getValue(), other.get(thisEntry.getKey()))) {
                return false;
            }
        }
        return true;
    }
    
    @Override
    public String toString() {
        return entrySet()
                .stream()
                .map(e -> e.getKey() + "=" + Arrays.toString(e.getValue()))
                .collect(Collectors.joining(", ", "{", "}"));
    }
}
