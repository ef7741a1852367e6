package com.dortaria.diffusion.gateway.control;

import com.dortaria.diffusion.client.session.Feature;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.gateway.Gateway;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Interrogate or configure gateway clients.
 *
 */
public interface GatewayControl extends Feature {

    /**
     * Get status of a gateway.
     *
     * @param sessionId the gateway session
     * @return {@link CompletableFuture} that can be used to add
     *         callbacks to be executed when the request completes
     */
    CompletableFuture<ClientStatus> getStatus(SessionId sessionId);


    /**
     * Get configuration details of a gateway.
     *
     * @param sessionId the gateway session
     * @return {@link CompletableFuture} that can be used to add
     *         callbacks to be executed when the request completes
     */
    CompletableFuture<ClientConfiguration> getConfiguration(SessionId sessionId);


    /**
     * Add or update a client key.
     *
     * @param type the specified client type
     * @param id the client id
     * @return {@link CompletableFuture} that can be used to add
     *         callbacks to be executed when the request completes
     */
    CompletableFuture<?> registerClient(String type, String id);


    /**
     * Remove a client key.
     *
     * @param type the client type
     * @param id the id that identifies the client
     * @return {@link CompletableFuture} that can be used to add
     *         callbacks to be executed when the request completes
     */
    CompletableFuture<?> removeClient(String type, String id);


    /**
     * Get the keys of the registered clients.
     *
     * <b>Do not modify or cast the returned list, it may be immutable.</b>
     *
     * @return {@link CompletableFuture} that can be used to add
     *         callbacks to be executed when the request completes
     */
    CompletableFuture<List<ClientKey>> getClients();


    /**
     * Details of client configuration.
     *
     */
    interface ClientConfiguration {

        /**
         * Schema type.
         *
         * @return schemaType
         */
        Gateway.SchemaType getSchemaType();


        /**
         * Schema.
         *
         * @return schema
         */
        String getSchema();


        /**
         * Configuration.
         *
         * @return configuration
         */
        String getConfiguration();
    }

    /**
     * Client status details.
     *
     */
    interface ClientStatus {

        /**
         * Status items.
         *
         * @return status items
         */
        List<Gateway.StatusItem> getStatusItems();
    }


    /**
     * Identifies a client.
     *
     */
    interface ClientKey {

        /**
         * Client type.
         *
         * @return type
         */
        String getType();


        /**
         * Client id.
         *
         * @return id
         */
        String getId();
    }
}
