/*
 * Checks putting session tree branch mapping tables through InternalTopics, and what sessions then
 * see when they subscribe under the mapped branch. The server knows an "admin" principal so that
 * one mapping can select sessions by principal. A table maps a source branch to target branches,
 * chosen per session by filter. Recorders on subscribing sessions show which target's value each
 * session gets for the same path. Putting an empty table for the same source clears its mappings,
 * and a table with errors is not kept.
 */
package com.dortaria.diffusion.client.features.impl;

import static com.dortaria.diffusion.client.session.StandInFixture.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.StandInFixture.Recorder;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.sessiontrees.ExternalBranchMapping;
import com.dortaria.diffusion.sessiontrees.ExternalBranchMappingTable;
import com.dortaria.diffusion.standin.StandInServer;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Putting session tree branch mapping tables on the stand-in server, and subscribing through them.
 */
@Timeout(60)
class BranchMappingTableTest {

    private StandInServer server;
    private int port;
    private Session session;
    private InternalTopics topics;

    @BeforeEach
    void open() throws Exception {
        // Registers principal "admin" with password "pw", so the admin session opened in
        // putBranchMappingTable can authenticate.
        server = new StandInServer().principal("admin", "pw");
        port = server.start(0);
        session = Diffusion.sessions().noReconnection().open("ws://127.0.0.1:" + port);
        topics = session.feature(InternalTopics.class);
    }

    @AfterEach
    void close() {
        session.close();
        server.close();
    }

    private static ExternalBranchMappingTable table(String source, ExternalBranchMapping... mappings) {
        // Wraps the varargs mappings in a list, so table("s") with none builds an empty table for
        // branch "s".
        return new ExternalBranchMappingTable(source, Arrays.asList(mappings));
    }

    /** Subscribes a session to a path with a new recorder. */
    private static Recorder subscribe(Session subscriber, String path) throws Exception {
        final Recorder recorder = new Recorder();
        // The stream is added before subscribing so that the subscription notification and first
        // value are not missed.
        subscriber.feature(Topics.class).addStream(path, String.class, recorder);
        get(subscriber.feature(Topics.class).subscribe(path));
        return recorder;
    }

    private void addAndSet(String path, String value) throws Exception {
        get(topics.addAndSet(path, Diffusion.newTopicSpecification(TopicType.STRING), String.class, value));
    }

    @Test
    void putBranchMappingTable() throws Exception {
        final Session admin = Diffusion.sessions().principal("admin").password("pw").noReconnection()
            .open("ws://127.0.0.1:" + port);
        final Session other = Diffusion.sessions().noReconnection().open("ws://127.0.0.1:" + port);
        try {
            // An empty error list means the server accepted both mappings.
            assertTrue(get(topics.putBranchMappingTable(table(
                "s",
                new ExternalBranchMapping("$Principal is 'admin'", "t/admin"),
                new ExternalBranchMapping("all", "t/all")))).getErrors().isEmpty());

            // subscribed before the topics are added: the session branch topic itself is not seen
            final Recorder adminValues = subscribe(admin, "s/x");
            addAndSet("s/x", "unmapped");
            addAndSet("t/admin/x", "for admin");
            addAndSet("t/all/x", "for all");
            assertEquals("subscribed s/x", adminValues.next());
            // The admin session matches both filters but gets "for admin", so the "$Principal is
            // 'admin'" mapping takes precedence over "all" when both match.
            assertEquals("s/x=for admin", adminValues.next());

            // subscribed after
            final Recorder sessionValues = subscribe(session, "s/x");
            assertEquals("subscribed s/x", sessionValues.next());
            // This session has no principal, so only the "all" mapping applies and it sees
            // t/all/x.
            assertEquals("s/x=for all", sessionValues.next());

            get(topics.putBranchMappingTable(table("s")));
            final Recorder otherValues = subscribe(other, "s/x");
            assertEquals("subscribed s/x", otherValues.next());
            assertEquals("s/x=unmapped", otherValues.next());
        }
        finally {
            // These two sessions are opened here rather than in open(), so they are closed here;
            // close() only closes the shared session.
            admin.close();
            other.close();
        }
    }

    @Test
    void invalidTableIsNotKept() throws Exception {
        // The test expects two errors from this table with two mappings: one filter is incomplete,
        // and one target "s/t" lies under its own source branch "s".
        assertEquals(2, get(topics.putBranchMappingTable(table(
            "s",
            new ExternalBranchMapping("$Principal is", "t"),
            new ExternalBranchMapping("all", "s/t")))).getErrors().size());
        addAndSet("s/x", "unmapped");
        final Recorder values = subscribe(session, "s/x");
        assertEquals("subscribed s/x", values.next());
        // The rejected table was not kept, so s/x is not mapped and the session sees its own
        // value.
        assertEquals("s/x=unmapped", values.next());
        // A source path written with a leading "/" is reported as a single error.
        assertEquals(1, get(topics.putBranchMappingTable(
            new ExternalBranchMappingTable("/s", Collections.emptyList()))).getErrors().size());
    }
}
