package com.dortaria.diffusion.command.commands.ping;

import net.jcip.annotations.Immutable;

/**
 * An instance of this class represents a PING request. There is only one value
 * which must be {@link #PING_REQUEST}. This class should be sent as a command
 * request to a
 * {@link com.dortaria.diffusion.command.receiver.CommandService
 * CommandService} for the following behaviour to work:
 * <ul>
 * <li>Any request to {@link com.dortaria.diffusion.command.receiver.CommandService
 * CommandService} {@code #onRequest(Object, Object, ServiceCallback)} with
 * {@link PingRequest} of value {@link #PING_REQUEST}, will result
 * {@link PingService} notifying it's caller via
 * {@link com.dortaria.diffusion.command.receiver.CommandService.ServiceCallback}
 * {@code #respond(Object)} with the response object {@link PingResponse}
 * {@link PingResponse#PING_RESPONSE}.</li>
 * <li>The value of the request must be {@link #PING_REQUEST}.</li>
 * </ul>
 * @see com.dortaria.diffusion.command.requester.CommandInvoker
 *      CommandInvoker {@code #sendRequest(Class, Object,
 *      com.dortaria.diffusion.command.requester.CommandInvoker.CommandCompletionListener)}
 * @see com.dortaria.diffusion.command.receiver.CommandServices
 *      CommandServices {@code #addService(Class, Class,
 *      com.dortaria.diffusion.command.receiver.CommandService)}
 */
@Immutable
public enum PingRequest {

    /**
     * The request.
     */
    PING_REQUEST
}
