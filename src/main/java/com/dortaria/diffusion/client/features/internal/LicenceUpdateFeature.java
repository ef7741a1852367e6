package com.dortaria.diffusion.client.features.internal;

import com.dortaria.diffusion.client.session.Feature;
import com.dortaria.diffusion.command.commands.control.client.ReplaceLicenceResponse;

import java.util.concurrent.CompletableFuture;

/**
 * A {@link LicenceUpdateFeature} makes available features available for updating the Diffusion server licence.
 */
public interface LicenceUpdateFeature extends Feature {
    /**
     * Updates the licence on the Diffusion server to the provided licence and returns an object indicating if the
     * operation succeeded.
     * @param licence  the new licence to replace the licence currently in use on the Diffusion server.
     */
    CompletableFuture<ReplaceLicenceResponse> setLicence(byte[] licence);
}
