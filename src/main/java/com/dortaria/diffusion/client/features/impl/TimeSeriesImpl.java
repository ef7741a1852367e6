/*
 * Exposes time series operations for a session by turning each call into a request sent through a
 * service obtained once from the session's service locator. The constructor looks up four
 * services, wraps the range query service in a default query, and keeps everything in final
 * fields, so every method reuses the same references. Each update method resolves a data type from
 * the value's class, serialises the value with it, builds a request carrying the topic path and
 * bytes, and returns the command's future of event metadata.
 */
package com.dortaria.diffusion.client.features.impl;

import static java.util.Objects.requireNonNull;

import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.java7.Functions;
import com.dortaria.diffusion.timeseries.query.RangeQueryImpl;
import com.dortaria.diffusion.timeseries.update.TimeSeriesAppendRequest;
import com.dortaria.diffusion.timeseries.update.TimeSeriesEditRequest;
import com.dortaria.diffusion.timeseries.update.TimeSeriesTimestampAppendRequest;

import java.time.Instant;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link TimeSeries}.
 */
@SuppressWarnings("ClassTooDeepInInheritanceTree")
@Immutable
public final class TimeSeriesImpl
    extends AbstractFeature
    implements TimeSeries {

    /**
     * {@link DataTypes} instance.
     */
    private final DataTypes dataTypes;
    /**
     * Default range query for time series topics.
     */
    private final RangeQuery<Bytes> rangeQuery;
    /**
     * Service reference for the timeseries append command.
     */
    private final ServiceReference<TimeSeriesAppendRequest, EventMetadata> appendService;
    /**
     * Service reference for the timestamp append command.
     */
    private final ServiceReference<TimeSeriesTimestampAppendRequest, EventMetadata> appendTimestampService;
    /**
     * Service reference for the timeseries edit command.
     */
    private final ServiceReference<TimeSeriesEditRequest, EventMetadata> editService;

    /**
     * Constructor.
     *
     * @param session the session for this feature
     * @param internalSession the internal session for this feature
     * @param dataTypes the data types
     */
    public TimeSeriesImpl(Session session, InternalSession internalSession, DataTypes dataTypes) {
        super(session, internalSession);
        this.dataTypes = dataTypes;
        ServiceLocator serviceLocator = internalSession.getServiceLocator();
        // The range query service is wrapped once here, and rangeQuery() hands back this same
        // instance on every call.
        rangeQuery = RangeQueryImpl.createDefault(serviceLocator.obtainService(StandardServices.RANGE_QUERY));
        appendService =
            serviceLocator.obtainService(StandardServices.TIME_SERIES_APPEND);
        appendTimestampService =
            serviceLocator.obtainService(StandardServices.TIME_SERIES_TIMESTAMP_APPEND);
        editService =
            serviceLocator.obtainService(StandardServices.TIME_SERIES_EDIT);
    }

    @Override
    public RangeQuery<Bytes> rangeQuery() {
        return rangeQuery;
    }

    @Override
    public <V> CompletableFuture<EventMetadata> append(String topicPath, Class<V> valueClass, V value) {
        // valueClass is checked before the lookup. topicPath is checked next, because the
        // request's arguments are evaluated left to right, so a null path also fails before the
        // value is serialised.
        final DataType<V> dataType = dataTypes.getByClass(requireNonNull(valueClass, "valueClass is null"));
        final TimeSeriesAppendRequest request =
            new TimeSeriesAppendRequest(
                requireNonNull(topicPath, "topicPath is null"),
                dataType,
                IBytes.toIBytes(dataType.toBytes(value)));
        // Mapping through the identity function yields a new future that completes with the same
        // event metadata as the command's own result.
        return appendService.sendCommand(request).thenApply(Functions.identity());
    }

    @Override
    public <V> CompletableFuture<EventMetadata> append(
        String topicPath, Class<V> valueClass, V value, Instant timestamp) {
        final DataType<V> dataType = dataTypes.getByClass(requireNonNull(valueClass, "valueClass is null"));
        // The timestamp becomes milliseconds since the epoch, so an instant two seconds after the
        // epoch is sent as 2000. toEpochMilli throws ArithmeticException if the instant is too far
        // from the epoch to fit in a long. The null check on the timestamp runs only after the
        // value has been serialised.
        final TimeSeriesTimestampAppendRequest request =
            new TimeSeriesTimestampAppendRequest(
                requireNonNull(topicPath, "topicPath is null"),
                dataType,
                IBytes.toIBytes(dataType.toBytes(value)),
                requireNonNull(timestamp, "timestamp is null").toEpochMilli());
        // Handles the reply the same way as the plain append, but through the timestamp append
        // service.
        return appendTimestampService.sendCommand(request).thenApply(Functions.identity());
    }

    @Override
    public <V> CompletableFuture<EventMetadata> edit(String topicPath, long sequence, Class<V> valueClass, V value) {
        // The sequence is passed through as given, with no range check here, and sits between the
        // data type and the value bytes in the request.
        final DataType<V> dataType = dataTypes.getByClass(requireNonNull(valueClass, "valueClass is null"));
        final TimeSeriesEditRequest request =
            new TimeSeriesEditRequest(
                requireNonNull(topicPath, "topicPath is null"),
                dataType,
                sequence,
                IBytes.toIBytes(dataType.toBytes(value)));
        // Handles the reply the same way as both appends, through the edit service.
        return editService.sendCommand(request).thenApply(Functions.identity());
    }
}
