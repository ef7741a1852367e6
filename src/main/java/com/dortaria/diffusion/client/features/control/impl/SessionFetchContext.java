package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQuery;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQueryResult;
import com.dortaria.diffusion.command.sender.ServiceReference;

import net.jcip.annotations.Immutable;

/**
 * Context for making requests to fetch client metadata
 */
@Immutable
final class SessionFetchContext {

    /**
     * The service channel to send a session fetch query
     */
    private final ServiceReference<SessionFetchQuery, SessionFetchQueryResult> theService;

    /**
     * The maximum size of messages sent to the server.
     */
    private final int theMaximumMessageSize;

    /**
     * Constructor
     *
     * @param service        the service channel
     * @param maximumMessageSize maximum message size
     */
    SessionFetchContext(
            ServiceReference<SessionFetchQuery, SessionFetchQueryResult> service,
            int maximumMessageSize) {

        // Neither value is checked; the caller must supply a usable service and a positive size.
        theService = service;
        theMaximumMessageSize = maximumMessageSize;
    }

    /**
     * @return the service
     */
    ServiceReference<SessionFetchQuery, SessionFetchQueryResult> service() {
        return theService;
    }

    /**
     * @return the maximum size for messages sent to the server.
     */
    int getMaximumMessageSize() {
        // This acts as the upper bound for every request's maximum result size.
        return theMaximumMessageSize;
    }
}
