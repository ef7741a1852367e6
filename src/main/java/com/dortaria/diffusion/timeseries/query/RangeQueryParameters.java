package com.dortaria.diffusion.timeseries.query;

import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.features.TimeSeries.QueryResult.StreamStructure;
import com.dortaria.diffusion.java7.Java7;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The "state" required to describe a one-shot operation of a {@link
 * RangeQueryImpl}.
 *
 */
@Immutable
public final class RangeQueryParameters {

    // - External ---------------------------------------------------------------------------------

    /**
     * An enumeration of allowed {@link TimeSeries#rangeQuery() range query}
     * configurations.
     */
    public enum QueryType {

        /**
         * Represents a query for values, selected by the
         * {@linkplain RangeQueryParameters#getViewRange() view range}.
         */
        VALUES(
            ".forValues()",
            ".editRange()",
            StreamStructure.VALUE_EVENT_STREAM),
        /**
         * Represents all edit events in the
         * {@linkplain RangeQueryParameters#getEditRange() edit range}.
         */
        ALL_EDITS(
            ".forEdits()",
            ".allEdits()",
            StreamStructure.EDIT_EVENT_STREAM),
        /**
         * Represents the latest edit events only in the
         * {@linkplain RangeQueryParameters#getEditRange() edit range}.
         */
        LATEST_EDITS(
            ".forEdits()",
            ".latestEdits()",
            StreamStructure.EDIT_EVENT_STREAM);

        private final String primaryOperator;
        private final String editRangeOperator;
        @SuppressWarnings("Immutable")
        private final StreamStructure streamStructure;

        QueryType(
            String primaryOperator,
            String editRangeOperator,
            StreamStructure streamInfo) {
            this.primaryOperator = primaryOperator;
            this.editRangeOperator = editRangeOperator;
            this.streamStructure = streamInfo;
        }

        StreamStructure streamStructure() {
            return streamStructure;
        }
    }

    /**
     * Describes a range defined in terms of a starting anchor and a "span" value.
     * They are combined in different ways depending on the {@link Point.Type}
     * of the anchor and span.
     *
     */
    @Immutable
    public static final class Range {
        /**
         * Describe a view/edit range.
         *
         * @param anchor The anchor, which must be absolute.
         * @param end The "end" or span.
         */
        Range(Point anchor, Point end) {
            super();
            // The anchor must be a type that has an anchor operator: start, absolute or offset.
            // next/previous points are only valid as spans. The check runs only when assertions
            // are enabled.
            assert anchor.isAbsolute();
            this.anchor = anchor;
            this.span = end;
        }

        /**
         * Define an absolute lower bound on the view/edit range by
         * sequence number. This overrides any previously-defined anchor.
         *
         * @param sequence The sequence number lower bound.
         */
        public Range from(long sequence) {
            return new Range(Point.at(sequence), span);
        }

        /**
         * Set the anchor to
         * {@link RangeQueryParameters.Point.Type#ABSOLUTE_START}.
         *
         * @return A new range with the start anchor.
         */
        public Range fromStart() {
            return new Range(Point.atStart(), span);
        }

        /**
         * Define an absolute lower bound on the view/edit range by
         * time. This overrides any previously-defined anchor.
         *
         * @param instant The lower bound.
         */
        public Range from(Instant instant) {
            return new Range(Point.at(instant), span);
        }

        /**
         * Define an absolute lower bound on the view/edit range by
         * time. This overrides any previously-defined anchor.
         *
         * @param date The lower bound.
         */
        public Range from(Date date) {
            return new Range(Point.at(date), span);
        }

        /**
         * Define an offset lower bound on the view/edit range by
         * sequence number. This overrides any previously-defined anchor.
         *
         * @param events The number of events back from the most recent value
         * to use as the lower bound.
         */
        public Range fromLast(long events) {
            return new Range(Point.offset(events), span);
        }

        /**
         * Define an offset lower bound on the view/edit range by
         * time. This overrides any previously-defined anchor.
         *
         * @param interval The length of the view bounded by the current
         * time's value.
         */
        public Range fromLast(Duration interval) {
            return new Range(Point.offset(interval), span);
        }

        /**
         * Define an offset lower bound on the view/edit range by
         * time. This overrides any previously-defined anchor.
         *
         * @param interval The length of the view bounded by the current
         * time's value, in milliseconds.
         */
        public Range fromLastMillis(long interval) {
            return new Range(Point.offsetMillis(interval), span);
        }

        /**
         * Define an absolute upper bound on the view/edit range by
         * sequence number. This overrides any previously-defined end point.
         *
         * @param sequence The sequence number upper bound.
         */
        public Range to(long sequence) {
            return new Range(anchor, Point.at(sequence));
        }

        /**
         * Set the end point to the start of the series.
         *
         * @return A new range with the start end point.
         */
        public Range toStart() {
            return new Range(anchor, Point.atStart());
        }

        /**
         * Define an absolute upper bound on the view/edit range by
         * time. This overrides any previously-defined end point.
         *
         * @param instant The time upper bound.
         */
        public Range to(Instant instant) {
            return new Range(anchor, Point.at(instant));
        }

        /**
         * Define an absolute upper bound on the view/edit range by
         * time. This overrides any previously-defined end point.
         *
         * @param date The time upper bound.
         */
        public Range to(Date date) {
            return new Range(anchor, Point.at(date));
        }

        /**
         * Define an offset upper bound on the view/edit range by
         * sequence number. This overrides any previously-defined end point.
         *
         * @param interval The number of events before the most recent value to use
         * for the upper bound.
         */
        public Range untilLast(long interval) {
            return new Range(anchor, Point.offset(interval));
        }

        /**
         * Define an offset upper bound on the view/edit range by
         * time. This overrides any previously-defined end point.
         *
         * @param interval The length of the view excluding the current
         * time's value.
         */
        public Range untilLast(Duration interval) {
            return new Range(anchor, Point.offset(interval));
        }

        /**
         * Define an offset upper bound on the view/edit range by
         * time. This overrides any previously-defined end point.
         *
         * @param interval The length of the view excluding the current
         * time's value, in milliseconds.
         */
        public Range untilLastMillis(long interval) {
            return new Range(anchor, Point.offsetMillis(interval));
        }

        /**
         * Define the end point as a number of events after the anchor.
         *
         * @param interval The number of events.
         */
        public Range next(long interval) {
            return new Range(anchor, Point.next(interval));
        }

        /**
         * Define the end point as a time span after the anchor.
         *
         * @param interval The time span.
         */
        public Range next(Duration interval) {
            return new Range(anchor, Point.next(interval));
        }

        /**
         * Define the end point as a time span after the anchor.
         *
         * @param interval The time span in milliseconds.
         */
        public Range nextMillis(long interval) {
            return new Range(anchor, Point.nextMillis(interval));
        }

        /**
         * Define the end point as a number of events before the anchor.
         *
         * @param interval The number of events.
         */
        public Range previous(long interval) {
            return new Range(anchor, Point.previous(interval));
        }

        /**
         * Define the end point as a time span before the anchor.
         *
         * @param interval The time span.
         */
        public Range previous(Duration interval) {
            return new Range(anchor, Point.previous(interval));
        }

        /**
         * Define the end point as a time span before the anchor.
         *
         * @param interval The time span in milliseconds.
         */
        public Range previousMillis(long interval) {
            return new Range(anchor, Point.previousMillis(interval));
        }

        /**
         * The {@link #from(long) anchor point} of the range.
         *
         * @return The anchor point of the range.
         */
        public Point getAnchor() {
            return anchor;
        }

        /**
         * The {@link #to(long) end point} of the range.
         *
         * @return The end point of this range.
         */
        public Point getSpan() {
            return span;
        }

        @Override
        public int hashCode() {
            int result = anchor.hashCode();
            result = 31 * result + span.hashCode();
            return result;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Range)) return false;

            final Range range = (Range) o;

            return anchor.equals(range.anchor) && span.equals(range.span);
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            // Parts equal to the default are left out, so a default range describes itself as an
            // empty string.
            if (!this.anchor.equals(RangeQueryParameters.DEFAULT_RANGE.anchor)) {
                sb.append(anchor.toAnchorDescription());
            }
            if (!this.span.equals(RangeQueryParameters.DEFAULT_RANGE.span)) {
                sb.append(span.toSpanDescription());
            }
            return sb.toString();
        }

        private final Point anchor;
        private final Point span;
    }

    /**
     * A component anchor or span of a {@link Range}.
     */
    @Immutable
    public static final class Point {

        /**
         * Factory for an absolute start anchor.
         */
        static Point atStart() {
            // The start point is a shared instance whose stored value is 0. That value is ignored
            // when comparing against the default and when printing.
            return START_POINT;
        }

        /**
         * Construct an absolute anchor value from a sequence number.
         *
         * @param sequence The value.
         */
        static Point at(long sequence) {
            return new Point(
                requireNonNegative("sequence", sequence),
                Point.Type.ABSOLUTE_SEQUENCE);
        }

        /**
         * Construct an absolute end value from a time.
         *
         * @param instant The value.
         */
        static Point at(Instant instant) {
            return new Point(
                Objects.requireNonNull(instant, "instant is null")
                    .toEpochMilli(),
                Point.Type.ABSOLUTE_TIME);
        }

        /**
         * Construct an absolute end value from a time.
         *
         * @param date The value.
         */
        static Point at(Date date) {
            return new Point(
                Objects.requireNonNull(date, "date is null")
                    .getTime(),
                Point.Type.ABSOLUTE_TIME);
        }

        /**
         * Construct an offset anchor value from a sequence number.
         *
         * @param events The number of events before the most recent value to anchor to.
         */
        static Point offset(long events) {
            return new Point(
                requireNonNegative("count", events),
                Point.Type.OFFSET_SEQUENCE);
        }

        /**
         * Construct an offset anchor value from a time interval.
         *
         * @param interval The time interval.
         */
        static Point offset(Duration interval) {
            return offsetMillis(Objects.requireNonNull(interval, "timeSpan")
                .toMillis());
        }

        /**
         * Construct an offset anchor value from a time interval.
         *
         * @param interval The length of the view bounded by the current
         * time's value.
         */
        static Point offsetMillis(long interval) {
            return new Point(
                requireNonNegative("timeSpan", interval),
                Point.Type.OFFSET_TIME);
        }

        /**
         * Append a number of values to the anchor value by sequence number.
         *
         * @param count The number of events.
         */
        static Point next(long count) {
            return new Point(
                requireNonNegative("count", count),
                Point.Type.NEXT_COUNT);
        }

        /**
         * Prepend a number of values to the anchor value by sequence number.
         *
         * @param count The number of events.
         */
        static Point previous(long count) {
            return new Point(
                requireNonNegative("count", count),
                Point.Type.PREVIOUS_COUNT);
        }

        /**
         * Append a time interval to the anchor value.
         *
         * @param interval The interval over which events are range
         * queried.
         */
        static Point next(Duration interval) {
            return nextMillis(Objects.requireNonNull(interval, "timeSpan")
                .toMillis());
        }

        /**
         * Append a time interval to the anchor value.
         *
         * @param interval The interval over which events are range
         * queried.
         */
        static Point nextMillis(long interval) {
            return new Point(
                requireNonNegative("timeSpan", interval),
                Point.Type.NEXT_TIME);
        }

        /**
         * Prepend a time interval to the anchor value.
         *
         * @param interval The interval over which events are range
         * queried.
         */
        static Point previous(Duration interval) {
            return previousMillis(Objects.requireNonNull(interval, "timeSpan")
                .toMillis());
        }

        /**
         * Prepend a time interval to the anchor value.
         *
         * @param interval The interval over which events are range
         * queried.
         */
        static Point previousMillis(long interval) {
            return new Point(
                requireNonNegative("timeSpan", interval),
                Point.Type.PREVIOUS_TIME);
        }

        /**
         * The various ways an endpoint be specified in terms of its
         * identifier and direction.
         *
         * "Correct" use of this type is dictated by {@link Range}, not
         * this type.
         */
        public enum Type {
            /**
             * The start of the series.
             */
            ABSOLUTE_START("fromStart", "toStart", "") {
                @Override
                boolean validate(long v) {
                    // Any value is as good as another for this one.
                    return true;
                }
            },
            /**
             * An absolute sequence number.
             */
            ABSOLUTE_SEQUENCE("from", "to", ""),
            /**
             * An absolute time value, measured in milliseconds.
             */
            ABSOLUTE_TIME("from", "to", " ms") {
                @Override
                boolean validate(long v) {
                    // Any milliseconds value is as good as another for this one.
                    return true;
                }
            },
            /**
             * An offset, in events, from the most recent event.
             */
            OFFSET_SEQUENCE("fromLast", "untilLast", ""),
            /**
             * A time offset from the most recent value.
             */
            OFFSET_TIME("fromLast", "untilLast", " ms"),
            /**
             * An up-range number of events.
             */
            NEXT_COUNT(null, "next", ""),
            /**
             * An up-range time span, in milliseconds.
             */
            NEXT_TIME(null, "next", " ms"),
            /**
             * A down-range number of events.
             */
            PREVIOUS_COUNT(null, "previous", ""),
            /**
             * A down-range time span, in milliseconds.
             */
            PREVIOUS_TIME(null, "previous", " ms");

            Type(String anchorOperator, String spanOperator, String unitsSuffix) {
                this.anchorOperator = anchorOperator;
                this.spanOperator = spanOperator;
                this.unitsSuffix = unitsSuffix;
            }

            boolean validate(long v) {
                return v >= 0;
            }

            private final String anchorOperator;
            private final String spanOperator;
            private final String unitsSuffix;
        }

        /**
         * Constructor.
         *
         * @param value A value at which the endpoint is anchored.
         * @param type The {@link Type}.
         */
        Point(long value, Type type) {
            super();
            // Most types reject negative values. ABSOLUTE_START and ABSOLUTE_TIME accept any
            // value, so times before the epoch are allowed. The check runs only when assertions
            // are enabled.
            assert type.validate(value) : value + " is not a valid " + type;
            this.value = value;
            this.type = type;
        }

        /**
         * The point's type.
         */
        public Type getType() {
            return type;
        }

        /**
         * Whether the endpoint's value describes a fixed location "on the real
         * number line" or not.
         *
         * @return {@code true} if the point can be used as an anchor.
         */
        public boolean isAbsolute() {
            // NEXT_* and PREVIOUS_* types have a null anchor operator, so they are relative and
            // can only serve as spans.
            return type.anchorOperator != null;
        }

        /**
         * The value of the point
         * (sequence number, time, possibly count).
         *
         * @return the value.
         * @see RangeQueryParameters.Point#getType()
         */
        public long getValue() {
            return value;
        }

        private String toOperatorDescription(String operator) {
            final StringBuilder sb = new StringBuilder();
            sb.append('.')
                    .append(operator)
                    .append('(');
            // A start point prints empty parentheses because its stored value carries no meaning.
            if (type != Type.ABSOLUTE_START) {
                sb.append(value)
                    .append(type.unitsSuffix);
            }
            sb.append(')');
            return sb.toString();
        }

        String toAnchorDescription() {
            return toOperatorDescription(this.type.anchorOperator);
        }

        String toSpanDescription() {
            return toOperatorDescription(this.type.spanOperator);
        }

        @Override
        public int hashCode() {
            int result = type.hashCode();
            result = 31 * result + Java7.longHashCode(value);
            return result;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Point)) return false;

            final Point that = (Point) o;

            return value == that.value && type.equals(that.type);
        }

        @Override
        public String toString() {
            return type.toString() + ' ' + value;
        }

        private final long value;
        private final Type type;
    }

    // - Internal ---------------------------------------------------------------------------------

    private static final Point START_POINT = new Point(0L, Point.Type.ABSOLUTE_START);
    /**
     * By default the anchor is the start of the series and the span is an offset of 0 from the
     * latest event. Together they cover the whole series.
     */
    static final Range DEFAULT_RANGE = new Range(
        Point.atStart(),
        Point.offset(0L));

    /**
     * The default query parameters.
     */
    public static final RangeQueryParameters DEFAULT_RANGE_QUERY =
        new RangeQueryParameters(
            QueryType.VALUES,
            DEFAULT_RANGE,
            DEFAULT_RANGE,
            Long.MAX_VALUE);

    /**
     * Constructor.
     *
     * @param queryType How returned values are defined in terms of various Event
     * categories.
     * @param valueRange The sequence or time range of values to fetch.
     * @param editRange The sequence or time range of edit events.
     * @param limit The maximum number of events in the result.
     */
    RangeQueryParameters(
        QueryType queryType,
        Range valueRange,
        Range editRange,
        long limit) {
        super();
        this.queryType = queryType;
        this.viewRange = valueRange;
        this.editRange = editRange;
        this.limit = limit;
    }

    public QueryType getQueryType() {
        return queryType;
    }

    /**
     * The sequence or time range of events in the returned value stream.
     *
     * @return The specified range of values.
     */
    public Range getViewRange() {
        return viewRange;
    }

    /**
     * The sequence or time range of edit events.
     *
     * @return The specified range of events.
     */
    public Range getEditRange() {
        return editRange;
    }

    /**
     * The maximum number of "events" in the result.
     *
     * @return the maximum number of events.
     */
    public long getLimit() {
        return limit;
    }

    /**
     * Duplicate this object with a new {@link #viewRange} range.
     *
     * @param r The new view range.
     * @return Duplicate with the original query type, edit range and limit.
     */
    public RangeQueryParameters withViewRange(Range r) {
        return new RangeQueryParameters(
            this.queryType,
            r,
            this.editRange,
            this.limit);
    }

    /**
     * Duplicate this object with a new {@link #editRange} range.
     *
     * @param r The new edit range.
     * @return Duplicate with the original query type, view range and limit.
     */
    public RangeQueryParameters withEditRange(Range r) {
        return new RangeQueryParameters(
            this.queryType,
            this.viewRange,
            r,
            this.limit);
    }

    /**
     * Duplicate this object with a new {@link #limit}.
     *
     * @param count The new limit.
     * @return Duplicate with the original values.
     */
    public RangeQueryParameters withLimit(long count) {
        return new RangeQueryParameters(
            this.queryType,
            this.viewRange,
            this.editRange,
            requireNonNegative("count", count));
    }

    /**
     * Duplicate this object with a new {@link #queryType}.
     *
     * @param type The new way of interpreting the selected range.
     * @return Duplicate with the original ranges and limit.
     */
    public RangeQueryParameters withQueryType(QueryType type) {
        return new RangeQueryParameters(
            type,
            this.viewRange,
            this.editRange,
            this.limit);
    }

    /**
     * @return {@code true} if the query type is not {@link QueryType#VALUES}
     * or the edit range is not the default range.
     */
    public boolean isHistoricQuery() {
        // A query counts as historic when it asks for edits, or when a value query sets an edit
        // range.
        return queryType != QueryType.VALUES
            || !this.editRange.equals(DEFAULT_RANGE);
    }

    private final QueryType queryType;
    private final Range viewRange;
    private final Range editRange;
    private final long limit;

    // -- Object contract ------------------------------------------------------

    @Override
    public int hashCode() {
        int result = viewRange.hashCode();
        result = 31 * result + editRange.hashCode();
        result = 31 * result + Java7.longHashCode(limit);
        result = 31 * result + queryType.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RangeQueryParameters)) return false;

        final RangeQueryParameters that = (RangeQueryParameters) o;

        return limit == that.limit
            && queryType.equals(that.queryType)
            && viewRange.equals(that.viewRange)
            && editRange.equals(that.editRange);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(256);
        sb.append("rangeQuery()");
        // The description rebuilds the call chain. Only the parts that differ from the defaults
        // are included, so a default query prints as rangeQuery().
        if (queryType != QueryType.VALUES) {
            sb.append(queryType.primaryOperator);
        }
        if (!this.viewRange.equals(DEFAULT_RANGE_QUERY.viewRange)) {
            sb.append(this.viewRange);
        }
        if (!this.editRange.equals(DEFAULT_RANGE_QUERY.editRange)) {
            sb.append(queryType.editRangeOperator)
                .append(editRange);
        } else if (queryType == QueryType.LATEST_EDITS) {
            sb.append(QueryType.LATEST_EDITS.editRangeOperator);
        }
        if (this.limit != DEFAULT_RANGE_QUERY.limit) {
            sb.append(".limit(")
                .append(limit)
                .append(')');
        }
        return sb.toString();
    }

    // -- Internal -------------------------------------------------------------

    private static long requireNonNegative(String what, long value) {
        // Zero is accepted. For example, fromLast(0) is the default span.
        if (value < 0) {
            throw new IllegalArgumentException(what + " is negative: " + value);
        }
        return value;
    }
}
