/*
 * Answers each ping request with the shared constant ping response, then tells the session that a
 * system ping arrived.
 */
package com.dortaria.diffusion.client.internal.services.ping;

import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.command.commands.ping.PingRequest;
import com.dortaria.diffusion.command.commands.ping.PingResponse;
import com.dortaria.diffusion.command.receiver.CommandService;

import net.jcip.annotations.Immutable;

/**
 * The {@code ping} service.
 *
 */
@Immutable
public final class MonitoredPingService implements CommandService<PingRequest, PingResponse, InternalSession> {

  @Override
  public void onRequest(
      InternalSession serviceContext,
      PingRequest command,
      ServiceCallback<PingResponse> callback) {
    callback.respond(PingResponse.PING_RESPONSE);

    // The session is notified only after respond has been called, so the reply goes out before any
    // session-side ping handling runs.
    serviceContext.onSystemPing();
  }

  @Override
  public String toString() {
    return getClass().getSimpleName();
  }

}
