package com.dortaria.diffusion.client.features.internal;

import com.dortaria.diffusion.client.session.Feature;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetrics;
import com.dortaria.diffusion.statistics.ServerMetrics;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricCollector;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricCollector;
import com.dortaria.diffusion.types.ErrorReportList;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * A {@link MetricsFeature} makes available features available for reporting
 * and managing metric utility components within Diffusion.
 *
 */
public interface MetricsFeature extends Feature {

    /**
    * Fetches all session metric collectors.
    *
    * @return a {@link CompletableFuture completable future} containing a
    * {@link java.util.List list} of all session metric collectors
    */
    CompletableFuture<List<SessionMetricCollector>> fetchSessionMetricCollectors();

    /**
    * Puts a session metric collector.
    *
    * @param collector  the session metric collector to add or replace
    *
    * @return a {@link CompletableFuture completable future} containing an
    * {@link ErrorReportList report} of any configuration issues
    */
    CompletableFuture<ErrorReportList> putSessionMetricCollector(SessionMetricCollector collector);

    /**
    * Removes a session metric collector.
    *
    * @param name  the name of session metric collector to remove
    *
    * @return a {@link CompletableFuture completable future} containing nothing
    */
    CompletableFuture<Void> removeSessionMetricCollector(String name);

    /**
    * Fetches all topic metric collectors.
    *
    * @return a {@link CompletableFuture completable future} containing a
    * {@link java.util.List list} of all  topic metric collectors
    */
    CompletableFuture<List<TopicMetricCollector>> fetchTopicMetricCollectors();

    /**
    * Puts a  topic metric collector.
    *
    * @param collector  the  topic metric collector to add or replace
    *
    * @return a {@link CompletableFuture completable future} containing nothing
    */
    CompletableFuture<Void> putTopicMetricCollector(TopicMetricCollector collector);

    /**
    * Removes a topic metric collector.
    *
    * @param name  the name of topic metric collector to remove
    *
    * @return a {@link CompletableFuture completable future} containing nothing
    */
    CompletableFuture<Void> removeTopicMetricCollector(String name);

    /**
    * Get current server metrics.
    *
    * @return a {@link CompletableFuture completable future} containing current server metrics.
    */
    CompletableFuture<ServerMetrics> getServerMetrics();

    /**
    * Get measured entity class metrics.
    *
    * @param measuredEntityClassName name of measured entity class
    *
    * @return A {@link CompletableFuture completable future} containing measured entity class metrics that
    * match the name passed as parameter.
    */
    CompletableFuture<MeasuredEntityClassMetrics> getMeasuredEntityClassMetrics(String measuredEntityClassName);

    /**
    * Get measured entity class metrics.
    *
    * @param measuredEntityClassName name of measured entity class
    * @param serverName name of actual server from which we want to retrieve metrics
    *
    * @return A {@link CompletableFuture completable future} containing measured entity class metrics that
    * match the name and server name passed as parameters.
    */
    CompletableFuture<MeasuredEntityClassMetrics> getMeasuredEntityClassMetrics(String measuredEntityClassName,
                                                                                String serverName);

}
