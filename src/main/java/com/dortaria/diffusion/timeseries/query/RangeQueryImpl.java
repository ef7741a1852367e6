/*
 * Builds range queries as a chain of immutable values. Each builder call returns a new instance
 * that shares the same Context and value type but carries changed RangeQueryParameters and
 * possibly a different Mode. The Mode decides whether the from/to/next/previous family rewrites
 * the view range or the edit range: forValues and forEdits return to view-range mode, while
 * editRange, allEdits and latestEdits switch to edit-range mode. Nothing is sent until selectFrom,
 * which sends the topic path and parameters through the shared service reference and converts the
 * reply asynchronously.
 */
package com.dortaria.diffusion.timeseries.query;

import static java.util.Objects.requireNonNull;

import com.dortaria.diffusion.client.features.TimeSeries.QueryResult;
import com.dortaria.diffusion.client.features.TimeSeries.RangeQuery;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters.QueryType;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters.Range;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.function.UnaryOperator;

import net.jcip.annotations.Immutable;

/**
 * A single-shot, immutable and thread-safe implementation of
 * {@link RangeQuery}.
 *
 * @param <V> The type of the values in a time series being queried.
 *
 */
@Immutable
public final class RangeQueryImpl<V> implements RangeQuery<V> {

    /**
     * Construct an implementation of {@code RangeQuery} that sends its
     * parameters as a {@link RangeQueryRequest} to the given service and
     * converts the {@link RangeQueryResult} asynchronously.
     *
     * @param service A {@link ServiceReference} for range query requests.
     * @return A {@code RangeQuery} that expects to
     * produce values of the raw {@link Bytes} type.
     */
    public static RangeQuery<Bytes> createDefault(
        ServiceReference<RangeQueryRequest, RangeQueryResult> service) {

        // Starts from DEFAULT_RANGE_QUERY (VALUES type, default view and edit ranges, limit
        // Long.MAX_VALUE) in view-range mode, with results read as raw Bytes until as() changes
        // the type.
        return new RangeQueryImpl<Bytes>(
            new Context(service),
            Bytes.class,
            RangeQueryParameters.DEFAULT_RANGE_QUERY,
            Mode.VIEW_RANGE);
    }

    @Override
    public RangeQuery<V> forValues() {
        // Resets only the view range to DEFAULT_RANGE; the edit range and limit carry over. The
        // mode returns to VIEW_RANGE so later range calls target the view range again.
        return new RangeQueryImpl<V>(
            context,
            valueType,
            parameters
                .withQueryType(QueryType.VALUES)
                .withViewRange(RangeQueryParameters.DEFAULT_RANGE),
            Mode.VIEW_RANGE);
    }

    @Override
    public RangeQuery<V> forEdits() {
        // Same as forValues but with query type ALL_EDITS, which is what later allows allEdits()
        // or latestEdits().
        return new RangeQueryImpl<V>(
            context,
            valueType,
            parameters
                .withQueryType(QueryType.ALL_EDITS)
                .withViewRange(RangeQueryParameters.DEFAULT_RANGE),
            Mode.VIEW_RANGE);
    }

    @Override
    public RangeQuery<V> editRange() throws IllegalStateException {
        // Only a VALUES query may enter its edit range, so calling this after forEdits() throws.
        // The parameters are kept as they are; only the mode changes, so subsequent from/to calls
        // rewrite the edit range while the query type stays VALUES.
        if (parameters.getQueryType() != QueryType.VALUES) {
            throw new IllegalStateException(
                ".editRange() cannot be applied to this edit range query: " + this);
        }
        return new RangeQueryImpl<V>(
            context,
            valueType,
            parameters,
            Mode.EDIT_RANGE);
    }

    @Override
    public RangeQuery<V> allEdits() throws IllegalStateException {
        // Requires a prior forEdits() (or another edits operator). For example,
        // forEdits().latestEdits().from(5) yields LATEST_EDITS with the edit range anchored at
        // sequence 5.
        if (parameters.getQueryType() == QueryType.VALUES) {
            throw new IllegalStateException(
                ".allEdits() cannot be applied to this value range query: " + this);
        }
        return new RangeQueryImpl<V>(
            context,
            valueType,
            parameters.withQueryType(QueryType.ALL_EDITS),
            Mode.EDIT_RANGE);
    }

    @Override
    public RangeQuery<V> latestEdits() throws IllegalStateException {
        // Same precondition as allEdits(); only the resulting query type differs.
        if (parameters.getQueryType() == QueryType.VALUES) {
            throw new IllegalStateException(
                ".latestEdits() cannot be applied to this value range query: " + this);
        }
        return new RangeQueryImpl<V>(
            context,
            valueType,
            parameters.withQueryType(QueryType.LATEST_EDITS),
            Mode.EDIT_RANGE);
    }

    @Override
    public RangeQuery<V> from(long sequence) {
        // Validation happens in Range and Point, so a negative sequence throws
        // IllegalArgumentException here rather than at send time; a Range is always built with an
        // absolute anchor.
        return withCurrentRange(r -> r.from(sequence));
    }

    @Override
    public RangeQuery<V> fromStart() {
        return withCurrentRange(r -> r.fromStart());
    }

    @Override
    public RangeQuery<V> from(Instant instant) {
        // A null instant or date is rejected with NullPointerException by Point.at.
        return withCurrentRange(r -> r.from(instant));
    }

    @Override
    public RangeQuery<V> from(Date date) {
        return withCurrentRange(r -> r.from(date));
    }

    @Override
    public RangeQuery<V> fromLast(long count) {
        return withCurrentRange(r -> r.fromLast(count));
    }

    @Override
    public RangeQuery<V> fromLast(Duration timeSpan) {
        // The Duration is converted to whole milliseconds, so fromLast(Duration.ofSeconds(2))
        // equals fromLastMillis(2000).
        return withCurrentRange(r -> r.fromLast(timeSpan));
    }

    @Override
    public RangeQuery<V> fromLastMillis(long timeSpan) {
        return withCurrentRange(r -> r.fromLastMillis(timeSpan));
    }

    @Override
    public RangeQuery<V> to(long sequence) {
        return withCurrentRange(r -> r.to(sequence));
    }

    @Override
    public RangeQuery<V> toStart() {
        return withCurrentRange(r -> r.toStart());
    }

    @Override
    public RangeQuery<V> to(Instant instant) {
        return withCurrentRange(r -> r.to(instant));
    }

    @Override
    public RangeQuery<V> to(Date date) {
        return withCurrentRange(r -> r.to(date));
    }

    @Override
    public RangeQuery<V> untilLast(long count) {
        return withCurrentRange(r -> r.untilLast(count));
    }

    @Override
    public RangeQuery<V> untilLast(Duration timeSpan) {
        return withCurrentRange(r -> r.untilLast(timeSpan));
    }

    @Override
    public RangeQuery<V> untilLastMillis(long timeSpan) {
        return withCurrentRange(r -> r.untilLastMillis(timeSpan));
    }

    @Override
    public RangeQuery<V> next(long count) {
        return withCurrentRange(r -> r.next(count));
    }

    @Override
    public RangeQuery<V> next(Duration timeSpan) {
        return withCurrentRange(r -> r.next(timeSpan));
    }

    @Override
    public RangeQuery<V> nextMillis(long timeSpan) {
        return withCurrentRange(r -> r.nextMillis(timeSpan));
    }

    @Override
    public RangeQuery<V> previous(long count) {
        return withCurrentRange(r -> r.previous(count));
    }

    @Override
    public RangeQuery<V> previous(Duration timeSpan) {
        return withCurrentRange(r -> r.previous(timeSpan));
    }

    @Override
    public RangeQuery<V> previousMillis(long timeSpan) {
        return withCurrentRange(r -> r.previousMillis(timeSpan));
    }

    @Override
    public RangeQuery<V> limit(long count) {
        // Keeps the current mode, so a limit set partway through an edit-range chain does not
        // return later range calls to the view range; negative counts are rejected by withLimit.
        return new RangeQueryImpl<V>(
            context,
            valueType,
            parameters.withLimit(count),
            mode);
    }

    @Override
    public <T> RangeQuery<T> as(Class<T> newValueType) {
        // Only the type used to convert result values changes; parameters and mode carry over
        // unchanged. A null type throws NullPointerException.
        return new RangeQueryImpl<T>(
            context,
            requireNonNull(newValueType, "valueType is null"),
            parameters,
            mode);
    }

    @Override
    public CompletableFuture<QueryResult<V>> selectFrom(String topicPath) {

        // A null topic path fails here, before any request is sent.
        final RangeQueryRequest request =
            new RangeQueryRequest(
                requireNonNull(topicPath, "topicPath"),
                parameters);

        // The reply is converted only when the service future completes; an exceptional completion
        // passes through thenApply unchanged. The stream structure comes from the query type,
        // VALUE_EVENT_STREAM for VALUES and EDIT_EVENT_STREAM for either edits type.
        return context.service.sendCommand(request)
            .thenApply(raw -> raw.createQueryResult(
                valueType,
                parameters.getQueryType().streamStructure()));
    }

    @Override
    public int hashCode() {
        // Hashing uses the parameters alone, matching equals below, which also ignores context,
        // value type and mode.
        return parameters.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o == this
            || (o instanceof RangeQueryImpl)
                && this.parameters.equals(((RangeQueryImpl<?>) o).parameters);
    }

    @Override
    public String toString() {
        // This builder-style description also forms the IllegalStateException messages above.
        return parameters.toString();
    }

    // - Internal ---------------------------------------------------------------------------------

    /**
     * This enum encapsulates the operations on {@link #parameters} that
     * depend on whether the query is currently defining a {@link
     * RangeQueryParameters.Range#from(long) from}/{@link
     * RangeQueryParameters.Range#to(long) to} range within the
     * {@link RangeQueryParameters#viewRange}, or within the
     * {@link RangeQueryParameters#editRange}.
     *
     * In other words, this is essentially a "closure" that operates on
     * its host instance's state.
     */
    private enum Mode {
        VIEW_RANGE {
            // Rewrites the view range, leaving the edit range, query type and limit untouched.
            @Override
            RangeQueryParameters changeCurrentRange(
                RangeQueryParameters original,
                UnaryOperator<Range> op) {

                return original.withViewRange(op.apply(original.getViewRange()));
            }
        },
        EDIT_RANGE {
            // Rewrites the edit range, leaving the view range, query type and limit untouched.
            @Override
            RangeQueryParameters changeCurrentRange(
                RangeQueryParameters original,
                UnaryOperator<Range> op) {

                return original.withEditRange(op.apply(original.getEditRange()));
            }
        };

        /**
         * Take a {@code UnaryOperator} that transforms a
         * {@link RangeQueryParameters.Range} and apply it to the current
         * range defined by this mode.
         *
         * @param original The original value.
         * @param op The operator to apply.
         * @return {@code original} with changes applied by {@code op}.
         */
        abstract RangeQueryParameters changeCurrentRange(
            RangeQueryParameters original,
            UnaryOperator<Range> op);
    }

    private final RangeQueryParameters parameters;
    /**
     * Selects which range withCurrentRange modifies; carried by every derived instance except
     * where forValues, forEdits or the edits operators reset it.
     */
    private final Mode mode;
    /**
     * Shared by reference across every query derived from one createDefault call.
     */
    private final Context context;
    @SuppressWarnings("Immutable")
    private final Class<V> valueType;

    /**
     * Immutable element of {@link RangeQueryImpl} that contains stuff
     * that should be common between related instances with different parameter
     * settings.
     */
    @Immutable
    private static final class Context {
        /**
         * Holds only the service reference, so builder steps copy one pointer instead of each
         * service field.
         */
        Context(ServiceReference<RangeQueryRequest, RangeQueryResult> service) {
            super();
            this.service = service;
        }

        private final ServiceReference<RangeQueryRequest, RangeQueryResult> service;
    }

    private RangeQueryImpl(
        Context context,
        Class<V> valueType,
        RangeQueryParameters parameters,
        Mode mode) {

        super();
        this.context = context;
        this.valueType = valueType;
        this.parameters = parameters;
        this.mode = mode;
    }

    /**
     * Applies the operator to whichever range the current mode selects and keeps that mode, so
     * chained range calls keep targeting the same range.
     */
    private RangeQueryImpl<V> withCurrentRange(UnaryOperator<Range> op) {
        return new RangeQueryImpl<V>(
            context,
            valueType,
            mode.changeCurrentRange(parameters, op),
            mode);
    }
}
