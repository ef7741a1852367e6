package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.client.features.impl.AbstractFeature;
import com.dortaria.diffusion.client.internal.session.ClosedSessionListener;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;

/**
 * A representation of a gateway session.
 *
 */
public final class GatewayImpl extends AbstractFeature implements Gateway {

    /**
     * The provider for the request stream.
     */
    private final GatewayRequestStreamProvider theRequestStreamProvider;


    /**
     * Create an instance using the given {@link Session}.
     *
     * @param session The Session for the feature
     * @param internalSession The internal representation of the {@link Session}
     * @param requestStreamProvider The provider for the request stream
     */
    public GatewayImpl(
            Session session,
            InternalSession internalSession,
            GatewayRequestStreamProvider requestStreamProvider) {
        super(session, internalSession);
        theRequestStreamProvider = requestStreamProvider;

        // On session close the current stream is told it has closed and then cleared, so later
        // requests find no stream and are failed.
        internalSession.addListener(new ClosedSessionListener() {

            @Override
            public void onClosed() {
                // Read into a local because another thread may replace the stream between the null
                // check and the call.
                final RequestStream requestStream = theRequestStreamProvider.getRequestStream();

                if (requestStream != null) {
                    requestStream.onClose();
                }

                // Cleared even when no stream was set, leaving the provider empty after close.
                theRequestStreamProvider.setRequestStream(null);
            }
        });
    }


    /**
     * Get the RequestStream used to process command responses.
     *
     * @return The RequestStream to process command responses
     */
    RequestStream getRequestStream() {
        return theRequestStreamProvider.getRequestStream();
    }


    @Override
    public void setRequestStream(RequestStream stream) {
        theRequestStreamProvider.setRequestStream(stream);
    }
}
