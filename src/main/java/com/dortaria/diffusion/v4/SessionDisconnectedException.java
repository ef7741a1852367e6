/*
 * Unchecked exception whose message reports the peer as disconnected; no cause is attached.
 */
package com.dortaria.diffusion.v4;

import com.dortaria.diffusion.exceptions.DiffusionRuntimeException;

public class SessionDisconnectedException extends DiffusionRuntimeException {

    private static final long serialVersionUID = 6040019220019454930L;

    /** Default constructor */
    public SessionDisconnectedException() {
        super("Peer is disconnected");
    }
}
