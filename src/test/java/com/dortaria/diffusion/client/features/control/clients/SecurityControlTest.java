/*
 * Tests SecurityControl from a session logged in as "admin". updateStore() applies a script, here
 * built with scriptBuilder(), and getSecurity() reads back the resulting configuration. One test
 * applies several changes in one script and checks each of them. The other shows that a script
 * with errors is rejected as a whole: it returns one error report per bad line and leaves the
 * store unchanged.
 */
package com.dortaria.diffusion.client.features.control.clients;

import static com.dortaria.diffusion.client.session.StandInFixture.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.client.features.ScriptException;
import com.dortaria.diffusion.client.features.control.clients.SecurityControl.Role;
import com.dortaria.diffusion.client.features.control.clients.SecurityControl.SecurityConfiguration;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.standin.StandInServer;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Reading and updating the security store of the stand-in server.
 */
@Timeout(60)
class SecurityControlTest {

    private StandInServer server;
    private Session session;
    private SecurityControl securityControl;

    @BeforeEach
    void open() throws Exception {
        server = new StandInServer().principal("admin", "pw");
        final int port = server.start(0);
        session = Diffusion.sessions().noReconnection().principal("admin").password("pw")
            .open("ws://127.0.0.1:" + port);
        securityControl = session.feature(SecurityControl.class);
    }

    @AfterEach
    void close() {
        session.close();
        server.close();
    }

    @Test
    void updateAndGetSecurity() throws Exception {
        get(securityControl.updateStore(securityControl.scriptBuilder()
            .setRolesForAnonymousSessions(Collections.singleton("guest"))
            .setGlobalPermissions("ops", EnumSet.of(GlobalPermission.VIEW_SERVER))
            .setPathPermissions("ops", "a", EnumSet.of(PathPermission.READ_TOPIC, PathPermission.UPDATE_TOPIC))
            .setPathPermissions("ops", "b", EnumSet.of(PathPermission.READ_TOPIC))
            .removePathPermissions("ops", "b")
            .setRoleIncludes("ops", Collections.singleton("guest"))
            .setRoleLockedByPrincipal("ops", "O'Neil")
            .isolatePath("a")
            .script()));

        final SecurityConfiguration configuration = get(securityControl.getSecurity());
        assertEquals(Collections.singleton("guest"), configuration.getRolesForAnonymousSessions());
        assertEquals(Collections.singleton("a"), configuration.getIsolatedPaths());
        // The test takes the first listed role to be "ops".
        final Role ops = configuration.getRoles().iterator().next();
        assertEquals("ops", ops.getName());
        assertEquals(EnumSet.of(GlobalPermission.VIEW_SERVER), ops.getGlobalPermissions());
        assertEquals(
            Collections.singletonMap("a", EnumSet.of(PathPermission.READ_TOPIC, PathPermission.UPDATE_TOPIC)),
            ops.getPathPermissions());
        assertEquals(Collections.singleton("guest"), ops.getIncludedRoles());
        assertEquals(Optional.of("O'Neil"), ops.getLockingPrincipal());
    }

    @Test
    void badScriptIsRejectedWhole() throws Exception {
        final String script = securityControl.scriptBuilder().isolatePath("a").script() +
            "\nset 'r' permissions [VIEW_SERVER NO_SUCH]\nfrobnicate 'x'";
        // get() surfaces the failed update as an ExecutionException, and the ScriptException is
        // its cause.
        final ExecutionException e = assertThrows(
            ExecutionException.class,
            () -> get(securityControl.updateStore(script)));
        final List<ErrorReport> reports = assertInstanceOf(ScriptException.class, e.getCause()).getErrorReports();
        assertEquals(2, reports.size());
        assertEquals(2, reports.get(0).getLine());
        assertEquals(34, reports.get(0).getColumn());
        assertEquals(3, reports.get(1).getLine());
        assertEquals(1, reports.get(1).getColumn());
        assertTrue(get(securityControl.getSecurity()).getIsolatedPaths().isEmpty());
    }
}
