/*
 * Encodes a path-permission list result using the base class's enum-set helpers. The protocol 14
 * converter from RoleSerialiser maps each PathPermission to and from its wire form.
 */
package com.dortaria.diffusion.command.commands.security;

import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.security.common.RoleSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link ListPathPermissionsResult}.
 * <p>
 * Writes the permissions as a set of enums.
 **/
@Immutable
@CommandSerialiser(
    spec = "list-path-permissions-result",
    valueType = ListPathPermissionsResult.class)
public final class ListPathPermissionsResultSerialiser extends AbstractSerialiser<ListPathPermissionsResult> {

    @Override
    protected ListPathPermissionsResult readUnchecked(InputStream in) throws IOException {
        // readEnumSet is given the enum class as well as the converter, so it can build a set
        // typed to PathPermission.
        return new ListPathPermissionsResult(
            readEnumSet(
                PathPermission.class,
                in,
                RoleSerialiser.PROTOCOL_14_PATH_PERMISSION_CONVERTER));
    }

    @Override
    public void write(OutputStream out, ListPathPermissionsResult value) throws IOException {
        // This must use the same converter as readUnchecked. With a different converter, written
        // values would decode as different permissions.
        writeEnums(out, RoleSerialiser.PROTOCOL_14_PATH_PERMISSION_CONVERTER, value.getPermissions());
    }
}
