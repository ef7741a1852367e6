/*
 * Encodes a ChangeAuthorisationRolesRequest by letting the superclass write the session ID first,
 * then appending the set of roles to remove and the set of roles to add. On read, the superclass
 * decodes the session ID and hands it to completeRead, which reads the two role sets in the same
 * order and builds the request from all three values.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link ChangeAuthorisationRolesRequest} objects.
 */
@Immutable
@CommandSerialiser(
        spec = "change-authorisation-roles-request",
        valueType = ChangeAuthorisationRolesRequest.class)
public final class ChangeAuthorisationRolesRequestSerialiser
        extends AbstractSessionIdRequestSerialiser<ChangeAuthorisationRolesRequest> {

    /**
     * Constructor.
     *
     * @param sessionIdSerialiser serialiser for {@link InternalSessionId} objects
     */
    public ChangeAuthorisationRolesRequestSerialiser(SessionIdSerialiser sessionIdSerialiser) {
        super(sessionIdSerialiser);
    }

    @Override
    protected void completeWrite(OutputStream out,
            ChangeAuthorisationRolesRequest request) throws IOException {
        // The remove set goes first and completeRead reads it first, so these two methods must be
        // kept in step.
        writeStrings(out, request.getRolesToRemove());
        writeStrings(out, request.getRolesToAdd());
    }

    @Override
    protected ChangeAuthorisationRolesRequest completeRead(InputStream in, InternalSessionId sessionId) throws IOException {
        // HashSet::new gives each decoded set its own HashSet, so duplicate role names in the
        // stream are merged into one entry.
        final Set<String> removeRoles = readCollection(in, HashSet::new, EncodedDataCodec::readString);
        final Set<String> addRoles = readCollection(in, HashSet::new, EncodedDataCodec::readString);
        return new ChangeAuthorisationRolesRequest(sessionId, removeRoles, addRoles);
    }    
}
