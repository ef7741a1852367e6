package com.dortaria.diffusion.command.commands.fetch;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The range of topic paths a fetch query applies to. Either limit may be null, meaning the range
 * is unbounded at that end.
 */
@Immutable
public final class FetchRange {

    /**
     * The range with neither a lower nor an upper limit.
     */
    public static final FetchRange UNBOUNDED = new FetchRange(null, null);

    /**
     * A null limit means the range is unbounded at that end; it is never a path of its own.
     */
    private final Limit from;
    private final Limit to;

    /**
     * Constructor.
     *
     * @param from the lower limit, or null
     * @param to the upper limit, or null
     */
    public FetchRange(Limit from, Limit to) {
        this.from = from;
        this.to = to;
    }

    /**
     * @return the lower limit, or null if there is none
     */
    public Limit from() {
        return from;
    }

    /**
     * @return the upper limit, or null if there is none
     */
    public Limit to() {
        return to;
    }

    @Override
    public int hashCode() {
        // Objects.hashCode gives 0 for null, so UNBOUNDED hashes to 31 * 0 + 0 = 0.
        return 31 * Objects.hashCode(from) + Objects.hashCode(to);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof FetchRange)) {
            return false;
        }
        final FetchRange other = (FetchRange) o;
        // A null limit only equals another null limit. An unbounded end is never equal to any
        // Limit.
        return Objects.equals(from, other.from) && Objects.equals(to, other.to);
    }

    @Override
    public String toString() {
        // UNBOUNDED prints "FetchRange[from=null, to=null]". A bounded end prints through
        // Limit.toString, for example "from=including a".
        return "FetchRange[from=" + from + ", to=" + to + "]";
    }

    /**
     * One end of a {@link FetchRange}.
     */
    @Immutable
    public static final class Limit {

        private final String path;
        private final boolean includesPath;

        /**
         * Constructor.
         *
         * @param path the topic path of the limit
         * @param includesPath whether the path itself is within the range
         */
        public Limit(String path, boolean includesPath) {
            // path must be non-null, because hashCode and equals dereference it.
            this.path = path;
            this.includesPath = includesPath;
        }

        /**
         * @return the topic path of the limit
         */
        public String path() {
            return path;
        }

        /**
         * @return whether the path itself is within the range
         */
        public boolean includesPath() {
            return includesPath;
        }

        @Override
        public int hashCode() {
            // Boolean.hashCode gives 1231 for true and 1237 for false, so the inclusive and
            // exclusive limits on one path differ by 6 in hash.
            return 31 * path.hashCode() + Boolean.hashCode(includesPath);
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof Limit)) {
                return false;
            }
            final Limit other = (Limit) o;
            return path.equals(other.path) && includesPath == other.includesPath;
        }

        @Override
        public String toString() {
            // For example, Limit("a", false) prints "excluding a".
            return (includesPath ? "including " : "excluding ") + path;
        }
    }
}
