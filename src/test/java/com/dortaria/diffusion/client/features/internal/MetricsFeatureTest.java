/*
 * Checks the MetricsFeature: putting, fetching and removing session and topic metric collectors,
 * reading server metrics, and reading measured entity class metrics grouped by those collectors.
 * Each test uses a session on a StandInServer that knows an "admin" principal, and some tests open
 * a second admin session so that there are two principals to count. Invalid collectors are either
 * reported as errors in the put result or make the put fail, and neither kind is kept.
 */
package com.dortaria.diffusion.client.features.internal;

import static com.dortaria.diffusion.client.session.StandInFixture.get;
import static com.dortaria.diffusion.client.session.StandInFixture.failure;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.standin.StandInServer;
import com.dortaria.diffusion.statistics.LongValuesMap;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetrics;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricCollector;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricCollector;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Metric collectors, server metrics and measured entity class metrics against the stand-in server.
 */
@Timeout(60)
class MetricsFeatureTest {

    /**
     * Groups sessions by $Principal, which in measuredEntityClassMetrics gives one count for the
     * empty principal and one for "admin".
     */
    private static final SessionMetricCollector BY_PRINCIPAL =
        new SessionMetricCollector("byPrincipal", false, true, "all", Collections.singletonList("$Principal"));
    /**
     * Selects topics under "a", so in measuredEntityClassMetrics a/1 and a/2 count as STRING and
     * a/3 as JSON, while "b" is not counted.
     */
    private static final TopicMetricCollector BY_TYPE = new TopicMetricCollector("byType", false, "?a//", true);

    private StandInServer server;
    private int port;
    private Session session;
    private MetricsFeature metrics;

    @BeforeEach
    void open() throws Exception {
        // Registers principal "admin" with password "pw", used by admin().
        server = new StandInServer().principal("admin", "pw");
        port = server.start(0);
        session = Diffusion.sessions().noReconnection().open("ws://127.0.0.1:" + port);
        metrics = session.feature(MetricsFeature.class);
    }

    @AfterEach
    void close() {
        session.close();
        server.close();
    }

    private Session admin() {
        // Each call opens a new session that the calling test must close.
        return Diffusion.sessions().principal("admin").password("pw").noReconnection()
            .open("ws://127.0.0.1:" + port);
    }

    @Test
    void sessionMetricCollectors() throws Exception {
        assertTrue(get(metrics.putSessionMetricCollector(BY_PRINCIPAL)).getErrors().isEmpty());
        assertEquals(Collections.singletonList(BY_PRINCIPAL), get(metrics.fetchSessionMetricCollectors()));
        get(metrics.removeSessionMetricCollector("other"));
        assertEquals(Collections.singletonList(BY_PRINCIPAL), get(metrics.fetchSessionMetricCollectors()));
        get(metrics.removeSessionMetricCollector(BY_PRINCIPAL.getName()));
        assertEquals(Collections.emptyList(), get(metrics.fetchSessionMetricCollectors()));
    }

    @Test
    void topicMetricCollectors() throws Exception {
        get(metrics.putTopicMetricCollector(BY_TYPE));
        assertEquals(Collections.singletonList(BY_TYPE), get(metrics.fetchTopicMetricCollectors()));
        get(metrics.removeTopicMetricCollector("other"));
        assertEquals(Collections.singletonList(BY_TYPE), get(metrics.fetchTopicMetricCollectors()));
        get(metrics.removeTopicMetricCollector(BY_TYPE.getName()));
        assertEquals(Collections.emptyList(), get(metrics.fetchTopicMetricCollectors()));
    }

    @Test
    void serverMetrics() throws Exception {
        final Session other = admin();
        try {
            get(session.feature(TopicControl.class).addTopic("a", TopicType.STRING));
            final Map<String, Map<String, Long>> values = get(metrics.getServerMetrics()).asMap();
            // Two sessions are counted: the test's own session and the admin session.
            assertEquals(2L, values.get("sessions").get("count"));
            // Only topic "a" has been added, so the topic count is 1.
            assertEquals(1L, values.get("topics").get("count"));
        }
        finally {
            other.close();
        }
    }

    @Test
    void measuredEntityClassMetrics() throws Exception {
        final Session other = admin();
        try {
            get(metrics.putSessionMetricCollector(BY_PRINCIPAL));
            get(metrics.putTopicMetricCollector(BY_TYPE));
            final TopicControl topicControl = session.feature(TopicControl.class);
            get(topicControl.addTopic("a/1", TopicType.STRING));
            get(topicControl.addTopic("a/2", TopicType.STRING));
            get(topicControl.addTopic("a/3", TopicType.JSON));
            get(topicControl.addTopic("b", TopicType.JSON));

            final MeasuredEntityClassMetrics sessions = get(metrics.getMeasuredEntityClassMetrics("sessions"));
            assertEquals(Collections.singletonList("count"), sessions.getMetricNames());
            // Values are keyed first by collector name, then by the grouping values, each entry
            // being an array with one long per metric name.
            final LongValuesMap<List<String>> byPrincipal = sessions.getValues().get(Arrays.asList("byPrincipal"));
            // The test's own session has no principal, so it is grouped under the empty string,
            // and one session is counted there.
            assertArrayEquals(new long[] { 1 }, byPrincipal.get(Arrays.asList("")));
            assertArrayEquals(new long[] { 1 }, byPrincipal.get(Arrays.asList("admin")));

            final LongValuesMap<List<String>> byType =
                get(metrics.getMeasuredEntityClassMetrics("topics")).getValues().get(Arrays.asList("byType"));
            // a/1 and a/2 are STRING topics under "a", giving 2, while only a/3 gives JSON 1
            // because "b" is outside "?a//".
            assertArrayEquals(new long[] { 2 }, byType.get(Arrays.asList("STRING")));
            assertArrayEquals(new long[] { 1 }, byType.get(Arrays.asList("JSON")));
        }
        finally {
            other.close();
        }
    }

    @Test
    void invalidCollectorsAreNotKept() throws Exception {
        final SessionMetricCollector badFilter =
            new SessionMetricCollector("bad", false, true, "$Principal is", Collections.emptyList());
        // An unparsable session filter comes back as errors in the result rather than as a failed
        // future.
        assertFalse(get(metrics.putSessionMetricCollector(badFilter)).getErrors().isEmpty());
        assertEquals(Collections.emptyList(), get(metrics.fetchSessionMetricCollectors()));

        // An invalid topic selector, by contrast, makes the put fail, which failure unwraps.
        failure(metrics.putTopicMetricCollector(new TopicMetricCollector("bad", false, "?a[", false)));
        // Neither invalid collector is kept by the server.
        assertEquals(Collections.emptyList(), get(metrics.fetchTopicMetricCollectors()));
    }

    @Test
    void unknownMeasuredEntityClass() {
        failure(metrics.getMeasuredEntityClassMetrics("nothing"));
        // The entity class exists, but the second argument names a server that is not known, so
        // the call still fails.
        failure(metrics.getMeasuredEntityClassMetrics("sessions", "another server"));
    }
}
