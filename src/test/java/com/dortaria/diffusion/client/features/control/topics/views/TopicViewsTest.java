/*
 * Checks creating, listing and removing topic views through the TopicViews feature. Each test
 * opens one session on a fresh StandInServer. The names helper lists the views and maps them to
 * their names, so that assertions can compare whole lists in the server's order.
 */
package com.dortaria.diffusion.client.features.control.topics.views;

import static com.dortaria.diffusion.client.session.StandInFixture.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.client.features.ScriptException;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.standin.StandInServer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Creating, listing and removing topic views against the stand-in server.
 */
@Timeout(60)
class TopicViewsTest {

    /**
     * Shared by several tests, so the stored specification can be compared exactly with the string
     * that was sent.
     */
    private static final String SPECIFICATION = "map ?a// to b/<path(1)>";

    private StandInServer server;
    private Session session;
    private TopicViews views;

    @BeforeEach
    void open() throws Exception {
        server = new StandInServer();
        final int port = server.start(0);
        session = Diffusion.sessions().noReconnection().open("ws://127.0.0.1:" + port);
        views = session.feature(TopicViews.class);
    }

    @AfterEach
    void close() {
        session.close();
        server.close();
    }

    private List<String> names() throws Exception {
        // Keeps the list order from listTopicViews, so assertions on it also check ordering.
        return get(views.listTopicViews()).stream().map(TopicView::getName).collect(Collectors.toList());
    }

    @Test
    void createAndListTopicViews() throws Exception {
        final TopicView view = get(views.createTopicView("v1", SPECIFICATION));
        assertEquals("v1", view.getName());
        assertEquals(SPECIFICATION, view.getSpecification());
        get(views.createTopicView("v2", "map >x to y"));
        // Views are listed in the order they were created, "v1" before "v2".
        assertEquals(Arrays.asList("v1", "v2"), names());
        // Index 1 is "v2", created with a different specification from SPECIFICATION.
        assertEquals("map >x to y", get(views.listTopicViews()).get(1).getSpecification());
    }

    @Test
    void removeTopicView() throws Exception {
        get(views.createTopicView("v1", SPECIFICATION));
        get(views.createTopicView("v2", SPECIFICATION));
        get(views.removeTopicView("v1"));
        assertEquals(Arrays.asList("v2"), names());
        get(views.removeTopicView("other"));
        // Removing a name that has no view completes without failing and leaves the list
        // unchanged.
        assertEquals(Arrays.asList("v2"), names());
    }

    @Test
    void invalidSpecification() throws Exception {
        // The creation future fails, so get throws ExecutionException, and its cause is the
        // ScriptException being checked.
        final Throwable failure = assertThrows(
            ExecutionException.class,
            () -> get(views.createTopicView("v", "map ?a// into b"))).getCause();
        assertTrue(failure instanceof ScriptException, failure.toString());
        // "map ?a// into b" goes wrong at "into", and counting from 1 that word starts at column
        // 10 (m=1, a=2, p=3, space=4, ?=5, a=6, /=7, /=8, space=9, i=10).
        assertEquals(10, ((ScriptException) failure).getErrorReports().get(0).getColumn());
        // A view with an invalid specification is not created, so the list stays empty.
        assertEquals(Arrays.asList(), names());
    }
}
