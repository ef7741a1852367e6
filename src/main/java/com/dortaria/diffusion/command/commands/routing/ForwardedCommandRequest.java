package com.dortaria.diffusion.command.commands.routing;

import com.dortaria.diffusion.io.bytes.IBytes;

import net.jcip.annotations.Immutable;

/**
 * A request as received by the command router that should be forwarded
 * to the local command service to handle.
 *
 */
@Immutable
public final class ForwardedCommandRequest {

    /**
     * All fields are final, but the request bytes and session description are held by reference.
     */
    private final int serviceId;
    private final SessionDescription sessionDescription;
    private final IBytes request;

    /**
     * Constructor.
     *
     * @param serviceId of the service to handle the request
     * @param sessionDescription
     * @param request
     */
    public ForwardedCommandRequest(int serviceId, SessionDescription sessionDescription, IBytes request) {
        super();
        this.serviceId = serviceId;
        this.sessionDescription = sessionDescription;
        this.request = request;
    }

    /**
     * @return the serviceId
     */
    public int getServiceId() {
        return serviceId;
    }

    /**
     * @return the sessionDescription
     */
    public SessionDescription getSessionDescription() {
        return sessionDescription;
    }

    /**
     * @return the request
     */
    public IBytes getRequest() {
        return request;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Compares exact classes so equality stays symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // A null session description or request would throw here, so both are expected to be
        // non-null.
        ForwardedCommandRequest that = (ForwardedCommandRequest) o;
        return
            serviceId == that.serviceId &&
                sessionDescription.equals(that.sessionDescription) &&
                request.equals(that.request);
    }

    @Override
    public int hashCode() {
        // Starts from serviceId and folds in the other two fields with the usual 31 multiplier.
        int result = serviceId;
        result = 31 * result + sessionDescription.hashCode();
        result = 31 * result + request.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() +
            '[' + serviceId +',' +
            sessionDescription + ',' +
            request + ']';
    }
}
