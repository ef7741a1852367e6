/*
 * An immutable response to the status request that holds an ordered list of status items. The
 * constructor copies the caller's list and exposes it read-only. Equality and hashing then depend
 * only on the items and their order.
 */
package com.dortaria.diffusion.command.commands.gateway.status;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.gateway.control.GatewayControl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * This represents response from the
 * {@link com.dortaria.diffusion.command.commands.gateway.GatewayRequest}
 * for the client status, providing the list of status items.
 */
@Immutable
public final class GetStatusResponse implements GatewayResponse, GatewayControl.ClientStatus {

    private final List<Gateway.StatusItem> statusItems;

    /**
     * Constructor.
     *
     * @param statusItems The status item list.
     */
    public GetStatusResponse(List<Gateway.StatusItem> statusItems) {
        // Copying first means later changes to the caller's list are not seen. The unmodifiable
        // wrapper stops anyone changing the copy through getStatusItems. A null list throws
        // NullPointerException here.
        this.statusItems = Collections.unmodifiableList(new ArrayList<>(statusItems));
    }

    @Override
    public GatewayRequestType getType() {
        return GatewayRequestType.GET_STATUS;
    }

    @Override
    public List<Gateway.StatusItem> getStatusItems() {
        // Returns the same read-only view on every call. Calls that would modify it throw
        // UnsupportedOperationException.
        return statusItems;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GetStatusResponse)) {
            return false;
        }
        GetStatusResponse that = (GetStatusResponse) o;
        // List equality compares elements pairwise, so the same items in a different order are not
        // equal.
        return Objects.equals(statusItems, that.statusItems);
    }

    @Override
    public int hashCode() {
        // Objects.hash wraps the list in an array, so the result is 31 plus the list's own hash.
        return Objects.hash(statusItems);
    }

    @Override
    public String toString() {
        return "GetStatusResponse[" + statusItems + ']';
    }
}
