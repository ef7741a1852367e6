package com.dortaria.diffusion.command.commands.ping;

import com.dortaria.diffusion.command.receiver.CommandService;

import net.jcip.annotations.Immutable;

/**
 * A simple command service that responds to {@link PingRequest}s by
 * creating a {@link PingResponse} value of {@link PingResponse#PING_RESPONSE}
 * and returning it to the caller via {@link ServiceCallback}.
 * @param <S> the type of the request source
 */
@Immutable
public final class PingService<S> implements CommandService<PingRequest, PingResponse, S> {

    /**
     * Source and request are ignored, and every call answers at once with the single response
     * value.
     */
    @Override
    public void onRequest(S source, PingRequest request, ServiceCallback<PingResponse> callback) {
        callback.respond(PingResponse.PING_RESPONSE);
    }

    /**
     * Uses the simple class name only, since the service holds no state worth showing.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
