package com.dortaria.diffusion.command.commands.gateway;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sub serialiser for GatewayRequests.
 */
public interface GatewayRequestSubSerialiser<T extends GatewayRequest> {

    /**
     * Write request according to type.
     *
     * @param out The output stream
     * @param request The request
     * @throws IOException If an error occurs writing
     */
    void completeWrite(OutputStream out, T request) throws IOException;

    /**
     * Read request according to type.
     *
     * @param in The input stream
     * @return GatewayRequest The request
     * @throws IOException If an error occurs reading
     */
    T completeRead(InputStream in) throws IOException;
}
