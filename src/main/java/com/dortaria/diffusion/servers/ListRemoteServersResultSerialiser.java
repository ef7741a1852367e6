/*
 * Encodes a server list as a collection of remote servers, each handled by the injected
 * RemoteServerSerialiser. It reads them back into a new ListRemoteServersResult.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser for {@link ListRemoteServersResult}.
 *
 */
@CommandSerialiser(spec = "list-remote-servers-result", valueType = ListRemoteServersResult.class)
public final class ListRemoteServersResultSerialiser extends AbstractSerialiser<ListRemoteServersResult> {

    private final RemoteServerSerialiser theRemoteServerSerialiser;

    /**
     * Constructor.
     * @param remoteServerSerialiser the server serialiser
     */
    public ListRemoteServersResultSerialiser(RemoteServerSerialiser remoteServerSerialiser) {
        super();
        theRemoteServerSerialiser = remoteServerSerialiser;
    }

    @Override
    public void write(OutputStream os, ListRemoteServersResult result) throws IOException {
        // Each server is written with the same serialiser that readUnchecked uses to read it back.
        writeCollection(os, theRemoteServerSerialiser, result.getServers());
    }

    @Override
    protected ListRemoteServersResult readUnchecked(InputStream is) throws IOException {
        // The list from readList is copied again by the ListRemoteServersResult constructor into
        // its own ArrayList.
        return new ListRemoteServersResult(readList(is, theRemoteServerSerialiser));
    }
}
