package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.client.callbacks.Stream;
import com.dortaria.diffusion.client.session.Feature;

import java.time.Instant;
import java.util.List;

/**
 * Represents a gateway session.
 *
 */
public interface Gateway extends Feature {

    /**
     * Set the RequestStream to be used, overriding the current RequestStream if present.
     *
     * @param stream The RequestStream to process command responses
     */
    void setRequestStream(RequestStream stream);


    /**
     * Format of a configuration schema.
     *
     */
    enum SchemaType {

        /**
         * The schema is in JSON format.
         */
        JSON,

        /**
         * No schema is supplied.
         */
        NONE,
    }


    /**
     * Responds with items to status request.
     *
     */
    interface StatusResponder extends Responder {

        /**
         * Respond supplying status.
         *
         * @param items Status items
         */
        void respond(List<StatusItem> items);
    }


    /**
     * Responds to get configuration request.
     *
     */
    interface ConfigurationResponder extends Responder {

        /**
         * Respond supplying configuration information.
         *
         * @param schemaType The format of the schema
         * @param schema The schema
         * @param configuration The configuration
         */
        void respond(SchemaType schemaType, String schema, String configuration);
    }


    /**
     * When the request can't be answered.
     *
     */
    interface Responder {

        /**
         * The request can not or will not be answered.
         *
         * @param message Details of failure
         */
        void reject(String message);
    }


    /**
     * Receives configuration and status requests.
     *
     */
    interface RequestStream extends Stream {

        /**
         * Respond to get configuration request.
         *
         * @param configurationResponder The responder for the request
         */
        void requestConfiguration(ConfigurationResponder configurationResponder);


        /**
         * Respond to status request.
         *
         * @param statusResponder The responder for the request
         */
        void requestStatus(StatusResponder statusResponder);
    }


    /**
     * Represents status.
     *
     */
    interface StatusItem {

        /**
         * Severity.
         *
         * @return severity
         */
        Level getLevel();


        /**
         * Timestamp of status.
         *
         * @return the time
         */
        Instant getTimestamp();


        /**
         * Title of status item.
         *
         * @return the title
         */
        String getTitle();


        /**
         * Further information about status.
         *
         * @return description
         */
        String getDescription();


        /**
         * Severity values.
         *
         */
        enum Level {

            /**
             * Healthy.
             */
            GREEN,

            /**
             * Warning.
             */
            AMBER,

            /**
             * Error.
             */
            RED,
        }
    }
}
