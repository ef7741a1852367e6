package com.dortaria.diffusion.gateway;

import static com.dortaria.diffusion.client.session.StandInFixture.get;
import static com.dortaria.diffusion.client.session.StandInFixture.failure;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.NoSuchSessionException;
import com.dortaria.diffusion.client.features.RejectedRequestException;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.gateway.control.GatewayControl;
import com.dortaria.diffusion.gateway.control.GatewayControl.ClientConfiguration;
import com.dortaria.diffusion.standin.StandInServer;

import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Gateway clients and their control against the stand-in server.
 */
@Timeout(60)
class GatewayTest {

    /**
     * The fixed status item the request stream sends back, which getStatus must return equal.
     */
    private static final Gateway.StatusItem ITEM = DiffusionGateway.newStatusItem(
        Gateway.StatusItem.Level.AMBER, Instant.ofEpochMilli(1000), "queue", "half full");

    private StandInServer server;
    private String url;
    private Session session;
    private GatewayControl gatewayControl;

    @BeforeEach
    void open() throws Exception {
        server = new StandInServer();
        // Port 0 lets the server pick a free port, which start returns and the URL embeds.
        url = "ws://127.0.0.1:" + server.start(0);
        session = Diffusion.sessions().noReconnection().open(url);
        gatewayControl = session.feature(GatewayControl.class);
    }

    @AfterEach
    void close() {
        // The session closes before the server it is connected to.
        session.close();
        server.close();
    }

    private List<String> clients() throws Exception {
        // Waits for the client list and renders each key as type/id, in the order the server
        // returns.
        return get(gatewayControl.getClients()).stream()
            .map(key -> key.getType() + "/" + key.getId())
            .collect(Collectors.toList());
    }

    /** A gateway session whose request stream answers status and configuration requests. */
    private Session gateway(String id, boolean reject) {
        // Opens a gateway session with type adapter and the given id.
        final Session gateway = DiffusionGateway.sessions("adapter", id).noReconnection().open(url);
        gateway.feature(Gateway.class).setRequestStream(new Gateway.RequestStream() {
            @Override
            public void requestConfiguration(Gateway.ConfigurationResponder responder) {
                // With reject set, both kinds of request are refused with the same reason, which
                // getStatus reports as RejectedRequestException.
                if (reject) {
                    responder.reject("not now");
                }
                else {
                    // The configuration embeds the id, so gateway g1 answers {"id":"g1"}.
                    responder.respond(Gateway.SchemaType.JSON, "{\"type\":\"object\"}", "{\"id\":\"" + id + "\"}");
                }
            }

            @Override
            public void requestStatus(Gateway.StatusResponder responder) {
                if (reject) {
                    responder.reject("not now");
                }
                else {
                    responder.respond(Collections.singletonList(ITEM));
                }
            }

            @Override
            public void onClose() {
            }

            @Override
            public void onError(ErrorReason errorReason) {
            }
        });
        return gateway;
    }

    @Test
    void gatewaySessionIsListed() throws Exception {
        final Session gateway = gateway("g1", false);
        try {
            // An open gateway session is listed without any call to registerClient.
            assertEquals(Arrays.asList("adapter/g1"), clients());
        }
        finally {
            gateway.close();
        }
    }

    @Test
    void registerClient() throws Exception {
        get(gatewayControl.registerClient("adapter", "a"));
        get(gatewayControl.registerClient("adapter", "b"));
        // Registered clients come back in registration order, a before b.
        assertEquals(Arrays.asList("adapter/a", "adapter/b"), clients());
    }

    @Test
    void removeClient() throws Exception {
        get(gatewayControl.registerClient("adapter", "a"));
        get(gatewayControl.registerClient("adapter", "b"));
        get(gatewayControl.removeClient("adapter", "a"));
        assertEquals(Arrays.asList("adapter/b"), clients());
        get(gatewayControl.removeClient("adapter", "other"));
        // Removing a client that was never registered completes without error and leaves the list
        // as it was.
        assertEquals(Arrays.asList("adapter/b"), clients());
    }

    @Test
    void getStatus() throws Exception {
        final Session gateway = gateway("g1", false);
        try {
            // The status items arrive equal to ITEM, as sent by the request stream.
            assertEquals(
                Collections.singletonList(ITEM),
                get(gatewayControl.getStatus(gateway.getSessionId())).getStatusItems());
        }
        finally {
            gateway.close();
        }
    }

    @Test
    void getConfiguration() throws Exception {
        final Session gateway = gateway("g1", false);
        try {
            // Each of the three strings given to respond comes back unchanged in the
            // configuration.
            final ClientConfiguration configuration = get(gatewayControl.getConfiguration(gateway.getSessionId()));
            assertEquals(Gateway.SchemaType.JSON, configuration.getSchemaType());
            assertEquals("{\"type\":\"object\"}", configuration.getSchema());
            assertEquals("{\"id\":\"g1\"}", configuration.getConfiguration());
        }
        finally {
            gateway.close();
        }
    }

    @Test
    void requestsThatCannotBeAnswered() throws Exception {
        final Session rejecting = gateway("g2", true);
        final Session noStream = DiffusionGateway.sessions("adapter", "g3").noReconnection().open(url);
        try {
            // failure gives the exception the request ended with, and its toString becomes the
            // assertion message.
            final Throwable rejected = failure(gatewayControl.getStatus(rejecting.getSessionId()));
            assertTrue(rejected instanceof RejectedRequestException, rejected.toString());
            // A gateway opened without a request stream cannot answer, and the control reports
            // NoSuchSessionException.
            final Throwable unanswered = failure(gatewayControl.getConfiguration(noStream.getSessionId()));
            assertTrue(unanswered instanceof NoSuchSessionException, unanswered.toString());
            // The test's own session is not a gateway, which raises the same exception.
            final Throwable notGateway = failure(gatewayControl.getStatus(session.getSessionId()));
            assertTrue(notGateway instanceof NoSuchSessionException, notGateway.toString());
        }
        finally {
            // Both gateway sessions are closed even when an assertion fails.
            rejecting.close();
            noStream.close();
        }
    }
}
