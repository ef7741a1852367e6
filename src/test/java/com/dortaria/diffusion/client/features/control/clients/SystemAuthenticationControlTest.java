/*
 * Drives SystemAuthenticationControl against a StandInServer that starts with a single principal,
 * admin/pw. Each test builds a script with ScriptBuilder, applies it through updateStore and reads
 * the store back with getSystemAuthentication. It then opens fresh sessions to show the server
 * enforces what was stored. Every test gets a new server, port and admin session from open, and
 * close releases them, so store changes never carry over between tests.
 */
package com.dortaria.diffusion.client.features.control.clients;

import static com.dortaria.diffusion.client.session.StandInFixture.get;
import static com.dortaria.diffusion.client.session.StandInFixture.serverSide;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.client.features.ScriptException;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl.AnonymousConnectionAction;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl.SystemAuthenticationConfiguration;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl.SystemPrincipal;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionFactory;
import com.dortaria.diffusion.client.session.SessionSecurityException;
import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.standin.StandInServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Reading and updating the system authentication store of the stand-in server, and connecting
 * with what it holds.
 */
@Timeout(60)
class SystemAuthenticationControlTest {

    private StandInServer server;
    private int port;
    private Session session;
    private SystemAuthenticationControl control;

    @BeforeEach
    void open() throws Exception {
        server = new StandInServer().principal("admin", "pw");
        // The port returned by start is kept because url() builds every later connection address
        // from it.
        port = server.start(0);
        // The control feature comes from a session authenticated as admin, the only principal the
        // server starts with.
        session = sessions().principal("admin").password("pw").open(url());
        control = session.feature(SystemAuthenticationControl.class);
    }

    @AfterEach
    void close() {
        session.close();
        server.close();
    }

    private static SessionFactory sessions() {
        return Diffusion.sessions().noReconnection();
    }

    private String url() {
        return "ws://127.0.0.1:" + port;
    }

    /**
     * Reads roles from the ROLES property of the server-side view of the session, parsed into a
     * set by Diffusion.stringToRoles.
     */
    private Set<String> roles(Session s) {
        return Diffusion.stringToRoles(serverSide(server, s).getProperties().get(Session.ROLES));
    }

    private static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    @Test
    void addedPrincipalsCanOpenSessions() throws Exception {
        get(control.updateStore(control.scriptBuilder()
            .addPrincipal("alice", "pw1", set("ops"))
            .addPrincipal("bob", "pw2", Collections.emptySet(), "admin")
            .setPassword("bob", "pw3")
            .verifyPassword("bob", "pw3")
            .assignRoles("bob", set("x", "y"))
            .script()));

        final SystemAuthenticationConfiguration configuration = get(control.getSystemAuthentication());
        // Compared as a List, so this also checks that the principals come back in the order
        // admin, alice, bob.
        assertEquals(
            Arrays.asList("admin", "alice", "bob"),
            configuration.getPrincipals().stream().map(SystemPrincipal::getName).collect(Collectors.toList()));
        final SystemPrincipal bob = configuration.getPrincipals().stream()
            .filter(p -> p.getName().equals("bob")).findFirst().get();
        assertEquals(set("x", "y"), bob.getAssignedRoles());
        // bob was created with no roles and locked by admin; the later setPassword and assignRoles
        // commands in the same script replace his password and roles but keep the lock.
        assertEquals(Optional.of("admin"), bob.getLockingPrincipal());

        // Logging in with bob's second password, pw3, shows that setPassword took effect.
        try (Session alice = sessions().principal("alice").password("pw1").open(url());
            Session bobSession = sessions().principal("bob").password("pw3").open(url())) {
            assertEquals(set("ops"), roles(alice));
            assertEquals(set("x", "y"), roles(bobSession));
        }
    }

    @Test
    void anonymousPolicyAndTrustedProperties() throws Exception {
        final SystemAuthenticationControl.ScriptBuilder base =
            control.scriptBuilder().allowAnonymousConnections(set("guest"));
        // The returned builder is discarded and base stays unchanged, because builders are
        // immutable. The applied script therefore has no deny command, and the action stays ALLOW.
        base.denyAnonymousConnections();
        get(control.updateStore(base.trustClientProposedPropertyMatches("tier", "gold|silver").script()));
        final SystemAuthenticationConfiguration configuration = get(control.getSystemAuthentication());
        assertEquals(AnonymousConnectionAction.ALLOW, configuration.getAnonymousAction());
        assertEquals(set("tier"), configuration.getTrustedClientProposedProperties().keySet());

        // An anonymous session proposes tier=gold. Because gold matches gold|silver, the property
        // is kept and the session gets the anonymous role guest.
        try (Session guest = sessions().property("tier", "gold").open(url())) {
            assertEquals(set("guest"), roles(guest));
            assertEquals("gold", serverSide(server, guest).getProperties().get("tier"));
        }
    }

    @Test
    void deniedConnections() throws Exception {
        get(control.updateStore(control.scriptBuilder()
            .denyAnonymousConnections()
            .trustClientProposedPropertyIn("tier", set("gold"))
            .removePrincipal("admin")
            .addPrincipal("carol", "pw", Collections.emptySet())
            .script()));

        // With anonymous connections denied, opening a session without a principal fails with
        // SessionSecurityException.
        assertThrows(SessionSecurityException.class, () -> sessions().open(url()));
        // admin was removed by the script, so a new login with its credentials is refused.
        assertThrows(SessionSecurityException.class, () -> sessions().principal("admin").password("pw").open(url()));
        // lead is not in the allowed set {gold}, so carol's otherwise valid login is refused as a
        // whole.
        assertThrows(
            SessionSecurityException.class,
            () -> sessions().principal("carol").password("pw").property("tier", "lead").open(url()));
        // The same login with the allowed value gold succeeds.
        sessions().principal("carol").password("pw").property("tier", "gold").open(url()).close();
    }

    @Test
    void badScriptIsRejectedWhole() throws Exception {
        final ExecutionException e = assertThrows(ExecutionException.class, () -> get(control.updateStore(
            control.scriptBuilder()
                .addPrincipal("dave", "pw", Collections.emptySet())
                .addPrincipal("admin", "other", Collections.emptySet())
                .verifyPassword("admin", "wrong")
                .script() +
                "\ntrust client proposed property 'p' if value matches '('")));
        final List<ErrorReport> reports = assertInstanceOf(ScriptException.class, e.getCause()).getErrorReports();
        // Every faulty line, 2, 3 and 4, is reported, not only the first.
        assertEquals(
            Arrays.asList(2, 3, 4),
            reports.stream().map(ErrorReport::getLine).collect(Collectors.toList()));
        assertEquals(
            Collections.singletonList("admin"),
            get(control.getSystemAuthentication()).getPrincipals().stream()
                .map(SystemPrincipal::getName).collect(Collectors.toList()));
    }
}
