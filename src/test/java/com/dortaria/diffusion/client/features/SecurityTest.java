/*
 * Checks principal changes and permission queries. Each test starts a server that knows two
 * principals, admin/pw and other/secret, and opens a session as admin. The changePrincipal tests
 * compare the principal the client reports with the PRINCIPAL property on the server's side of the
 * session. The permission test writes a security store script through SecurityControl, then reads
 * its effect from a second session. The session is closed before the server.
 */
package com.dortaria.diffusion.client.features;

import static com.dortaria.diffusion.client.session.StandInFixture.get;
import static com.dortaria.diffusion.client.session.StandInFixture.serverSide;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.client.features.control.clients.SecurityControl;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.standin.StandInServer;

import java.util.Collections;
import java.util.EnumSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Changing principal and reading permissions against the stand-in server.
 */
@Timeout(60)
class SecurityTest {

    private StandInServer server;
    private int port;
    private Session session;
    private Security security;

    @BeforeEach
    void open() throws Exception {
        // Two principals are registered so that changePrincipal has a valid target, and so that
        // the refused cases can use a wrong password or an unknown name.
        server = new StandInServer().principal("admin", "pw").principal("other", "secret");
        port = server.start(0);
        session = Diffusion.sessions().noReconnection().principal("admin").password("pw")
            .open("ws://127.0.0.1:" + port);
        security = session.feature(Security.class);
    }

    @AfterEach
    void close() {
        session.close();
        server.close();
    }

    @Test
    void changePrincipal() throws Exception {
        // A true result means the server accepted the change; the new principal must then show on
        // both the client and the server side.
        assertTrue(get(security.changePrincipal("other", Diffusion.credentials().password("secret"))));
        assertEquals("other", session.getPrincipal());
        assertEquals("other", serverSide(server, session).getProperties().get(Session.PRINCIPAL));
    }

    @Test
    void refusedPrincipalLeavesThePrincipal() throws Exception {
        // A wrong password and an unknown principal both complete with false rather than failing,
        // and neither one changes the principal.
        assertFalse(get(security.changePrincipal("other", Diffusion.credentials().password("wrong"))));
        assertFalse(get(security.changePrincipal("nobody", Diffusion.credentials().password("secret"))));
        assertEquals("admin", session.getPrincipal());
        assertEquals("admin", serverSide(server, session).getProperties().get(Session.PRINCIPAL));
    }

    @Test
    void permissionsOfTheSessionsRoles() throws Exception {
        // The script gives every named session the role reader. Reader includes base, and base
        // grants VIEW_SESSION. Reader gets READ_TOPIC by default and SELECT_TOPIC at "a", and
        // "a/b" is isolated.
        final SecurityControl securityControl = session.feature(SecurityControl.class);
        get(securityControl.updateStore(securityControl.scriptBuilder()
            .setRolesForNamedSessions(Collections.singleton("reader"))
            .setRoleIncludes("reader", Collections.singleton("base"))
            .setGlobalPermissions("base", EnumSet.of(GlobalPermission.VIEW_SESSION))
            .setDefaultPathPermissions("reader", EnumSet.of(PathPermission.READ_TOPIC))
            .setPathPermissions("reader", "a", EnumSet.of(PathPermission.SELECT_TOPIC))
            .isolatePath("a/b")
            .script()));

        // A new session as "other" is opened after the store update, so it picks up the reader
        // roles.
        try (Session reader = Diffusion.sessions().noReconnection().principal("other").password("secret")
            .open("ws://127.0.0.1:" + port)) {
            final Security readerSecurity = reader.feature(Security.class);
            assertEquals(EnumSet.of(GlobalPermission.VIEW_SESSION), get(readerSecurity.getGlobalPermissions()));
            // "x" has no path-specific permissions, so the default READ_TOPIC applies.
            assertEquals(EnumSet.of(PathPermission.READ_TOPIC), get(readerSecurity.getPermissionsForPath("x")));
            // "a/c" inherits from "a", and the result holds only SELECT_TOPIC: path permissions
            // replace the default rather than adding to it.
            assertEquals(EnumSet.of(PathPermission.SELECT_TOPIC), get(readerSecurity.getPermissionsForPath("a/c")));
            // "a/b/c" lies under the isolated "a/b", so it does not inherit from "a" and falls
            // back to the default.
            assertEquals(EnumSet.of(PathPermission.READ_TOPIC), get(readerSecurity.getPermissionsForPath("a/b/c")));
        }
        // The admin session was opened before the store changed, and the test expects it to report
        // no global permissions.
        assertEquals(Collections.emptySet(), get(security.getGlobalPermissions()));
    }
}
