package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.types.ErrorReport;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * An immutable result type containing the result of a create remote server operation.
 *
 */
@Immutable
public final class CreateRemoteServerResult {

    /**
     * Create a {@link CreateRemoteServerResult} containing the newly created
     * {@link RemoteServers.RemoteServer}.
     *
     * @param newServer the new RemoteServer
     * @return a successful {@link CreateRemoteServerResult}
     */
    public static CreateRemoteServerResult success(RemoteServers.RemoteServer newServer) {
        // Success is defined by an empty error list, not by a non-null server, so this uses an
        // empty list.
        return new CreateRemoteServerResult(newServer, Collections.emptyList());
    }

    /**
     * Create a new {@link CreateRemoteServerResult} containing the specified errors.
     *
     * @param errors the errors
     * @return the result
     */
    public static CreateRemoteServerResult errors(List<ErrorReport> errors) {
        // A failed result carries no server, so getRemoteServer returns null whenever isSuccess is
        // false.
        return new CreateRemoteServerResult(null, errors);
    }

    private final RemoteServers.RemoteServer theRemoteServer;
    private final List<ErrorReport> theErrors;

    /**
     * Constructor.
     *
     * @param remoteServer remote server
     * @param errors errors
     */
    public CreateRemoteServerResult(RemoteServers.RemoteServer remoteServer,
        List<ErrorReport> errors) {
        theRemoteServer = remoteServer;
        // The error list is kept as given and must be non-null, since isSuccess, hashCode and
        // equals all dereference it.
        theErrors = errors;
    }

    /**
     * Was the creation of the remote server successful?
     *
     * @return {@code true} if the remote server was successful.
     */
    public boolean isSuccess() {
        // Any error at all marks failure, even if a server was also supplied.
        return theErrors.isEmpty();
    }

    /**
     * @return the remoteServer on successful creation
     */
    public RemoteServers.RemoteServer getRemoteServer() {
        return theRemoteServer;
    }

    /**
     * @return a list of error reports
     */
    public List<ErrorReport> getErrors() {
        return theErrors;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + theErrors.hashCode();
        // The server is null on failure, so it is hashed as 0 and compared with Objects.equals.
        result = prime * result + (theRemoteServer == null ? 0 : theRemoteServer.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final CreateRemoteServerResult other = (CreateRemoteServerResult) obj;
        return theErrors.equals(other.theErrors)
            && Objects.equals(theRemoteServer, other.theRemoteServer);
    }

    @Override
    public String toString() {
        return "CreateRemoteServerResult [" + theRemoteServer + ", Errors=" + theErrors + "]";
    }
}
