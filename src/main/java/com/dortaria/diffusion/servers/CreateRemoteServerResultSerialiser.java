/*
 * Encodes the result of creating a remote server. The error list always comes first, and the
 * server itself follows only when that list is empty. Reading mirrors this: the decoded error list
 * decides whether a server follows, so on the wire the error list tells success from failure. Both
 * element encodings are delegated to the injected serialisers.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.types.ErrorReportSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Serialiser for {@link CreateRemoteServerResult}.
 *
 */
@CommandSerialiser(spec = "create-remote-server-result", valueType = CreateRemoteServerResult.class)
public final class CreateRemoteServerResultSerialiser extends AbstractSerialiser<CreateRemoteServerResult> {

    private final RemoteServerSerialiser theRemoteServerSerialiser;
    private final ErrorReportSerialiser theErrorReportSerialiser;

    /**
     * Constructor.
     *
     * @param remoteServerSerialiser serialiser for {@link RemoteServers.RemoteServer}
     * @param errorReportSerialiser serialiser for {@link ErrorReport}
     */
    public CreateRemoteServerResultSerialiser(
        RemoteServerSerialiser remoteServerSerialiser,
        ErrorReportSerialiser errorReportSerialiser) {
        super();
        theRemoteServerSerialiser = remoteServerSerialiser;
        theErrorReportSerialiser = errorReportSerialiser;
    }

    @Override
    public void write(OutputStream os, CreateRemoteServerResult result) throws IOException {
        final List<ErrorReport> errors = result.getErrors();
        // Errors are written even when the list is empty, so the reader can always read them first
        // and then decide what follows.
        writeCollection(os, theErrorReportSerialiser, errors);
        // This is the same emptiness test as CreateRemoteServerResult.isSuccess. On failure no
        // server bytes are written, so the null server that errors() stores is never handed to the
        // server serialiser.
        if (errors.isEmpty()) {
            theRemoteServerSerialiser.write(os, result.getRemoteServer());
        }
    }

    @Override
    protected CreateRemoteServerResult readUnchecked(InputStream is) throws IOException {
        final List<ErrorReport> errors = readList(is, theErrorReportSerialiser);
        final RemoteServers.RemoteServer remoteServer;
        // For example, with zero errors a server is read next. With two errors nothing more is
        // read and the server is null, the same shape that CreateRemoteServerResult.errors builds.
        if (errors.isEmpty()) {
            remoteServer = theRemoteServerSerialiser.read(is);
        } else {
            remoteServer = null;
        }
        return new CreateRemoteServerResult(remoteServer, errors);
    }
}
