package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.features.control.clients.ClientControl;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Internal extra methods on the control client.
 *
 */
public interface InternalClientControl extends ClientControl {

    /**
     * @return a {@link SessionFetchRequest}.
     */
    SessionFetchRequest sessionFetchRequest();

    /**
     * Request for fetching data about more than one session, with paging
     * support.
     *
     */
    public interface SessionFetchRequest {

        /**
         * Apply filter to request.
         * @param filter the filter
         * @return this
         */
        SessionFetchRequest filter(String filter);

        /**
         * Sets the session property names to include in each result, and returns this request.
         */
        SessionFetchRequest withProperties(String... properties);

        /**
         * @param startTime the start of the time period for session connection
         *  time selection.
         * @return this
         */
        SessionFetchRequest from(Instant startTime);

        /**
         * @param endTime the end of the time period for connection time
         *  selection.
         * @return this
         */
        SessionFetchRequest to(Instant endTime);

        /**
         * @param count number of sessions in first result page.
         * @return this.
         */
        SessionFetchRequest first(int count);

        /**
         * @param count number of session in last result page.
         * @return this.
         */
        SessionFetchRequest last(int count);

        /**
         * An upper bound on the number of session data to be fetched
         * across all fetch request results.
         *
         * @param limit the maximum result limit.
         * @return this
         */
        SessionFetchRequest maximumResultSize( int limit );

        /**
         * @return a completion stage to signal completion.
         */
        CompletableFuture<SessionFetchResult> fetch();
    }

    /**
     * Results obtained from a {@link SessionFetchRequest}.
     */
    public interface SessionFetchResult {

        /**
         * @return the list of sessions for the current most recently obtained
         *  page or 'window' returned by a {@link SessionFetchRequest}.
         */
        List<SessionResult> sessions();

        /**
         * @return true if there are more sessions for the query.
         */
        boolean hasMore();

        /**
         * @return the number of sessions returned in the current most recently
         *  obtained page.
         */
        int size();

        /**
         * @return true if current 'window' or page is empty.
         */
        boolean isEmpty();

        /**
         * @return the total number of sessions to be retrieved by the request.
         */
        int totalSelected();

        /**
         * A single result from a {@link SessionFetchResult}.
         */
        public interface SessionResult {

            /**
             * @return all the properties for the session.
             */
            Map<String, String> properties();
        }
    }
}
