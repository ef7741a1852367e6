/*
 * Writes and reads a ChangeAuthorisationRolesFilterRequest as three fields in a fixed order: the
 * filter string, the roles to remove and the roles to add. The roles are strings encoded with
 * EncodedDataCodec, and the read side collects them into new sets before constructing the request.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link ChangeAuthorisationRolesFilterRequest} objects.
 */
@Immutable
@CommandSerialiser(
        spec = "change-authorisation-roles-filter-request",
        valueType = ChangeAuthorisationRolesFilterRequest.class)
public final class ChangeAuthorisationRolesFilterRequestSerialiser
        extends AbstractSerialiser<ChangeAuthorisationRolesFilterRequest> {


    @Override
    public void write(OutputStream out, ChangeAuthorisationRolesFilterRequest request) throws IOException {
        EncodedDataCodec.writeString(out, request.getFilter());
        // Removals are written before additions and readUnchecked relies on that order, so
        // swapping these two lines alone would swap the two sets on decode.
        writeStrings(out, request.getRolesToRemove());
        writeStrings(out, request.getRolesToAdd());
    }

    @Override
    protected ChangeAuthorisationRolesFilterRequest readUnchecked(InputStream in) throws IOException {
        final String filter = EncodedDataCodec.readString(in);
        // Roles are collected into a HashSet, so duplicate names on the wire collapse to one entry
        // and the order they arrived in is not kept.
        final Set<String> rolesRemove = readCollection(in, HashSet::new, EncodedDataCodec::readString);
        final Set<String> rolesAdd = readCollection(in, HashSet::new, EncodedDataCodec::readString);
        return new ChangeAuthorisationRolesFilterRequest(filter, rolesRemove, rolesAdd);
    }    
}
