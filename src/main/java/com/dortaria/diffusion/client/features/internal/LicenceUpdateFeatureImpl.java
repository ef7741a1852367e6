/*
 * Sends a new server licence as a single replace-licence command and returns the future for the
 * server's response.
 */
package com.dortaria.diffusion.client.features.internal;

import com.dortaria.diffusion.client.features.impl.AbstractFeature;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.command.commands.control.client.ReplaceLicenceResponse;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.jcip.annotations.Immutable;

@Immutable
public class LicenceUpdateFeatureImpl  extends AbstractFeature  implements LicenceUpdateFeature {
    private final ServiceReference<IBytes, ReplaceLicenceResponse> replaceLicence;

    public LicenceUpdateFeatureImpl(Session session, InternalSession internalSession) {
        super(session, internalSession);
        // The service reference is looked up once at construction and reused for every call.
        this.replaceLicence =
                internalSession.getServiceLocator().obtainService(StandardServices.REPLACE_LICENCE);
    }

    @Override
    public CompletableFuture<ReplaceLicenceResponse> setLicence(byte[] licence) {
        // The byte array is wrapped as IBytes for the request, and thenApply with the identity
        // function returns a new future that completes with the same response, or exceptionally if
        // the command fails.
        return replaceLicence.sendCommand(IBytes.toIBytes(licence))
                .thenApply(Function.identity());
    }
}
