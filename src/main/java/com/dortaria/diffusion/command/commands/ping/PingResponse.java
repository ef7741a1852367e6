package com.dortaria.diffusion.command.commands.ping;

import net.jcip.annotations.Immutable;

/**
 * An instance of this class represents the response from a {@link PingService}.
 * This class is used as the "response" object in
 * {@code ServiceCallback#respond(Object)} only happens when the {@link PingService}
 * successfully processes a {@link PingRequest}. The value of the response must be
 * {@link #PING_RESPONSE}.
 *
 * @see PingRequest
 */
@Immutable
public enum PingResponse {

    /**
     * The response.
     */
    PING_RESPONSE
}
