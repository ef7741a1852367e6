/*
 * Exposes metric collector management and metric queries as one-to-one calls on server services,
 * each looked up once in the constructor from the session's service locator. Each method sends a
 * single command and returns its future. The two fetch methods unwrap the returned list wrapper to
 * a plain list, and the other methods return the service's result unchanged. Beyond the final
 * service references, no state is held.
 */
package com.dortaria.diffusion.client.features.internal;

import com.dortaria.diffusion.client.features.impl.AbstractFeature;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetrics;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetricsRequest;
import com.dortaria.diffusion.statistics.ServerMetrics;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricCollector;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricCollector;
import com.dortaria.diffusion.statistics.metriccollectors.service.SessionMetricCollectorList;
import com.dortaria.diffusion.statistics.metriccollectors.service.TopicMetricCollectorList;
import com.dortaria.diffusion.types.ErrorReportList;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * Implementation of the {@link MetricsFeature} interface.
 *
 */
@Immutable
public final class MetricsFeatureImpl extends AbstractFeature implements MetricsFeature {

    /**
     * The request type is Void, so the fetch services take no argument and are called with null.
     */
    private final ServiceReference<Void,
        SessionMetricCollectorList> fetchSessionMetricCollectors;

    /**
     * A put of a session collector replies with an ErrorReportList of configuration issues,
     * whereas a put of a topic collector replies with nothing.
     */
    private final ServiceReference<SessionMetricCollector,
        ErrorReportList> putSessionMetricCollector;

    /**
     * Both remove services take the collector's name as the request.
     */
    private final ServiceReference<String, Void> removeSessionMetricCollector;

    private final ServiceReference<Void,
        TopicMetricCollectorList> fetchTopicMetricCollectors;

    private final ServiceReference<TopicMetricCollector,
        Void> putTopicMetricCollector;

    private final ServiceReference<String, Void> removeTopicMetricCollector;

    private final ServiceReference<Void, ServerMetrics> getServerMetrics;

    /**
     * One service handles both getMeasuredEntityClassMetrics overloads, with the request object
     * carrying the class name and, in the two-argument form, a server name.
     */
    private final ServiceReference<MeasuredEntityClassMetricsRequest,
            MeasuredEntityClassMetrics> getMeasuredEntityClassMetrics;

    /**
     * Constructor.
     *
     * @param session  The associated {@link Session}
     * @param internalSession  The associated {@link InternalSession}
     */
    public MetricsFeatureImpl(Session session, InternalSession internalSession) {
        super(session, internalSession);

        // Each service is obtained once here and kept in a final field, so later calls make no
        // further lookups.
        final ServiceLocator services = internalSession.getServiceLocator();
        fetchSessionMetricCollectors = services.obtainService(
                StandardServices.FETCH_SESSION_METRIC_COLLECTORS);
        putSessionMetricCollector = services.obtainService(
                StandardServices.PUT_SESSION_METRIC_COLLECTOR);
        removeSessionMetricCollector = services.obtainService(
                StandardServices.REMOVE_SESSION_METRIC_COLLECTOR);
        fetchTopicMetricCollectors = services.obtainService(
                StandardServices.FETCH_TOPIC_METRIC_COLLECTORS);
        putTopicMetricCollector = services.obtainService(
                StandardServices.PUT_TOPIC_METRIC_COLLECTOR);
        removeTopicMetricCollector = services.obtainService(
                StandardServices.REMOVE_TOPIC_METRIC_COLLECTOR);
        getServerMetrics = services.obtainService(
                StandardServices.GET_SERVER_METRICS);
        getMeasuredEntityClassMetrics = services.obtainService(
                StandardServices.GET_MEASURED_ENTITY_CLASS_METRICS);
    }

    @Override
    public CompletableFuture<List<SessionMetricCollector>> fetchSessionMetricCollectors() {
        // Null is the only value a Void request can take. The collector list wrapper is unwrapped
        // with getCollectors, and if the command fails, the returned future fails too.
        return fetchSessionMetricCollectors
            .sendCommand(null)
            .thenApply(SessionMetricCollectorList::getCollectors);
    }

    @Override
    public CompletableFuture<ErrorReportList> putSessionMetricCollector(SessionMetricCollector collector) {
        // The future completes with the server's ErrorReportList for this collector, passed
        // through without inspection.
        return putSessionMetricCollector
            .sendCommand(collector);
    }

    @Override
    public CompletableFuture<Void> removeSessionMetricCollector(String name) {
        return removeSessionMetricCollector
            .sendCommand(name);
    }

    @Override
    public CompletableFuture<List<TopicMetricCollector>> fetchTopicMetricCollectors() {
        // Follows the session fetch: a null request is sent, then the TopicMetricCollectorList is
        // unwrapped to its list.
        return fetchTopicMetricCollectors
            .sendCommand(null)
            .thenApply(TopicMetricCollectorList::getCollectors);
    }

    @Override
    public CompletableFuture<Void> putTopicMetricCollector(TopicMetricCollector collector) {
        return putTopicMetricCollector
            .sendCommand(collector);
    }

    @Override
    public CompletableFuture<Void> removeTopicMetricCollector(String name) {
        return removeTopicMetricCollector
            .sendCommand(name);
    }

    @Override
    public CompletableFuture<ServerMetrics> getServerMetrics() {
        // The service takes no request, so null is sent.
        return getServerMetrics
            .sendCommand(null);
    }

    @Override
    public CompletableFuture<MeasuredEntityClassMetrics> getMeasuredEntityClassMetrics(
            String measuredEntityClassName) {
        // Built with only the class name; the two-argument overload adds a server name to the same
        // request type.
        MeasuredEntityClassMetricsRequest request = new MeasuredEntityClassMetricsRequest(measuredEntityClassName);
        return getMeasuredEntityClassMetrics
                .sendCommand(request);
    }

    @Override
    public CompletableFuture<MeasuredEntityClassMetrics> getMeasuredEntityClassMetrics(
            String measuredEntityClassName, String serverName) {
        MeasuredEntityClassMetricsRequest request =
                new MeasuredEntityClassMetricsRequest(measuredEntityClassName, serverName);
        return getMeasuredEntityClassMetrics
                .sendCommand(request);
    }

}
