/*
 * Checks that a licence uploaded through LicenceUpdateFeature comes back as LICENCE_FILE_INVALID
 * from a StandInServer. The session is closed in a finally block, and the server is closed by
 * try-with-resources, so both are released even if the assertion fails.
 */
package com.dortaria.diffusion.client.features.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.command.commands.control.client.ReplaceLicenceResponse;
import com.dortaria.diffusion.standin.StandInServer;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Licence upload against the stand-in server, which refuses every licence.
 */
@Timeout(60)
class LicenceUpdateFeatureTest {

    @Test
    void licenceIsRefused() throws Exception {
        // Closing the server through try-with-resources runs after the inner finally has closed
        // the session.
        try (StandInServer server = new StandInServer()) {
            final Session session = Diffusion.sessions().noReconnection().open("ws://127.0.0.1:" + server.start(0));
            try {
                assertEquals(
                    ReplaceLicenceResponse.LICENCE_FILE_INVALID,
                    session.feature(LicenceUpdateFeature.class)
                        .setLicence("licence".getBytes(StandardCharsets.UTF_8))
                        .get(10, TimeUnit.SECONDS));
            }
            finally {
                session.close();
            }
        }
    }
}
