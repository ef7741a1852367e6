package com.dortaria.diffusion.client.features.impl;

import static com.dortaria.diffusion.client.session.StandInFixture.serverSide;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.sessiontrees.ExternalBranchMapping;
import com.dortaria.diffusion.sessiontrees.ExternalBranchMappingTable;
import com.dortaria.diffusion.standin.AdministrationService;
import com.dortaria.diffusion.standin.StandInServer;
import com.dortaria.diffusion.standin.StandInSession;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Putting session tree branch mapping tables on the stand-in server.
 */
@Timeout(60)
class BranchMappingTableTest {

    private StandInServer server;
    private int port;
    private Session session;
    private InternalTopics topics;

    @BeforeEach
    void open() throws Exception {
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

    private static <T> T get(CompletableFuture<T> future) throws Exception {
        return future.get(10, TimeUnit.SECONDS);
    }

    private static ExternalBranchMappingTable table(String source, ExternalBranchMapping... mappings) {
        return new ExternalBranchMappingTable(source, Arrays.asList(mappings));
    }

    @Test
    void putBranchMappingTable() throws Exception {
        final Session admin = Diffusion.sessions().principal("admin").password("pw").noReconnection()
            .open("ws://127.0.0.1:" + port);
        try {
            assertTrue(get(topics.putBranchMappingTable(table(
                "s",
                new ExternalBranchMapping("$Principal is 'admin'", "t/admin"),
                new ExternalBranchMapping("all", "t/all")))).getErrors().isEmpty());

            final AdministrationService administration = server.feature(AdministrationService.class);
            final StandInSession adminSide = serverSide(server, admin);
            final StandInSession anonymousSide = serverSide(server, session);
            assertEquals("s/x", administration.visiblePath(adminSide, "t/admin/x"));
            assertEquals("t/all/x", administration.visiblePath(adminSide, "t/all/x"));
            assertEquals("s/x", administration.visiblePath(anonymousSide, "t/all/x"));
            assertNull(administration.visiblePath(anonymousSide, "s/x"));
            assertEquals("u/x", administration.visiblePath(anonymousSide, "u/x"));

            get(topics.putBranchMappingTable(table("s")));
            assertEquals("s/x", administration.visiblePath(adminSide, "s/x"));
        }
        finally {
            admin.close();
        }
    }

    @Test
    void invalidTableIsNotKept() throws Exception {
        assertEquals(2, get(topics.putBranchMappingTable(table(
            "s",
            new ExternalBranchMapping("$Principal is", "t"),
            new ExternalBranchMapping("all", "s/t")))).getErrors().size());
        final AdministrationService administration = server.feature(AdministrationService.class);
        assertEquals("s/x", administration.visiblePath(serverSide(server, session), "s/x"));
        assertEquals(1, get(topics.putBranchMappingTable(
            new ExternalBranchMappingTable("/s", Collections.emptyList()))).getErrors().size());
    }
}
