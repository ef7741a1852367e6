/*
 * Encodes a GatewayClientList as a collection of keys, each written by the injected
 * GatewayClientKeySerialiser, and decodes it back into a new GatewayClientList.
 */
package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for gateway client list.
 */
@Immutable
@CommandSerialiser(spec = "gateway-client-list", valueType = GatewayClientList.class)
public final class GatewayClientListSerialiser extends AbstractSerialiser<GatewayClientList> {
    private final GatewayClientKeySerialiser theKeySerialiser;

    /**
     * Constructor.
     *
     * @param keySerialiser client key serialiser
     */
    public GatewayClientListSerialiser(GatewayClientKeySerialiser keySerialiser) {
        theKeySerialiser = keySerialiser;
    }

    @Override
    public void write(OutputStream out, GatewayClientList list) throws IOException {
        // writeCollection and readList come from AbstractSerialiser; write and read must use the
        // same element serialiser so each key is encoded and decoded alike.
        writeCollection(out, theKeySerialiser, list.getClients());
    }

    @Override
    protected GatewayClientList readUnchecked(InputStream in) throws IOException {
        // The list returned by readList is wrapped, not copied, by the GatewayClientList
        // constructor.
        return new GatewayClientList(readList(in, theKeySerialiser));
    }
}
