/*
 * Holds metrics as two parallel lists. Each entities entry pairs an entity class name with its
 * metric names, and the value array at the same index holds one long per metric name, in the same
 * order. asMap and toString both walk the lists by index to pair each name with its value, so the
 * lists must have equal length and each array must be at least as long as its name list. Equality
 * and hashing compare array contents rather than array identity.
 */
package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.jcip.annotations.Immutable;

/**
 * Container for metrics.
 *
 */
@Immutable
public final class ServerMetrics {
    /**
     * Shared joiner that renders a sequence as a comma-separated list in square brackets; toString
     * uses it at both nesting levels.
     */
    private static final Collector<CharSequence, ?, String> JOINING = Collectors.joining(", ", "[", "]");
    private final List<Pair<String, List<String>>> entities;
    private final List<long[]> values;

    /**
     * Constructor.
     *
     * @param entities the entities in this container
     * @param values the values to associate with the entities
     */
    public ServerMetrics(List<Pair<String, List<String>>> entities, List<long[]> values) {
        this.entities = entities;
        this.values = values;
    }

    List<Pair<String, List<String>>> getEntities() {
        return entities;
    }

    List<long[]> getValues() {
        return values;
    }


    /**
     * Converts the metrics into a map of entity class names to maps of metric names to values.
     *
     * @return map representation.
     */
    public Map<String, Map<String, Long>> asMap() {
        // The index i travels alongside each entity so that the value array at the same position
        // can be found. Collectors.toMap throws IllegalStateException if two entities share a
        // class name, or if one entity repeats a metric name. For entities [("a", ["x","y"])] and
        // values [[5,7]], the result is {a={x=5, y=7}}.
        return IntStream.range(0, entities.size())
                .mapToObj(i -> Pair.of(entities.get(i), i))
                .collect(
                        Collectors.toMap(
                                (Function<Pair<Pair<String, List<String>>, Integer>, String>)
                                        p -> p.getFirst().getFirst(),
                                (Function<Pair<Pair<String, List<String>>, Integer>, Map<String, Long>>)
                                        p -> {
                                    List<String> metricNames = p.getFirst().getSecond();
                                    long[] vs = values.get(p.getSecond());
                                    return IntStream.range(0, metricNames.size())
                                            .boxed()
                                            .collect(Collectors.<Integer, String, Long>toMap(
                                                    metricNames::get,
                                                    x -> vs[x]));
                                }));
    }

    @Override
    public int hashCode() {
        // values.toArray() produces an array of long arrays, so deepHashCode hashes their
        // contents; the list's own hashCode would hash array identity.
        return entities.hashCode() + 31 * Arrays.deepHashCode(values.toArray());
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof ServerMetrics)) {
            return false;
        }

        ServerMetrics other = (ServerMetrics) o;
        return entities.equals(other.entities) && Arrays.deepEquals(values.toArray(), other.values.toArray());
    }

    @Override
    public String toString() {
        return IntStream.range(0, entities.size())
                .mapToObj(i -> {
                    Pair<String, List<String>> entity = entities.get(i);
                    String entityClassName = entity.getFirst();
                    List<String> metricNames = entity.getSecond();
                    long[] vs = values.get(i);
                    return entityClassName +
                            IntStream.range(0, metricNames.size())
                                    .mapToObj(j -> metricNames.get(j) + "=" + vs[j])
                                    .collect(JOINING);
                })
                .collect(JOINING);
    }
}
