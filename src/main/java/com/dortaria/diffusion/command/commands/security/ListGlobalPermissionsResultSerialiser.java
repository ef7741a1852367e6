/*
 * Encodes a global-permission list result as a collection in which each permission is a single
 * byte, mapped to and from the enum by the protocol 16 converter from RoleSerialiser. Reading
 * collects the decoded values into an EnumSet, so the resulting set follows enum declaration
 * order. Repeated bytes in the stream collapse into one member.
 */
package com.dortaria.diffusion.command.commands.security;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.security.common.RoleSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.EnumSet;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link ListGlobalPermissionsResult}.
 * <p>
 * Writes the permissions as a collection, each permission encoded as a byte.
 **/
@Immutable
@CommandSerialiser(
    spec = "list-global-permissions-result",
    valueType = ListGlobalPermissionsResult.class)
public final class ListGlobalPermissionsResultSerialiser extends AbstractSerialiser<ListGlobalPermissionsResult> {

    @Override
    protected ListGlobalPermissionsResult readUnchecked(InputStream in) throws IOException {
        // The factory lambda ignores its argument l and always starts from an empty EnumSet of
        // GlobalPermission. readCollection then fills that set with the values returned by
        // readPermission.
        return new ListGlobalPermissionsResult(readCollection(in,
            l -> EnumSet.noneOf(GlobalPermission.class),
            ListGlobalPermissionsResultSerialiser::readPermission));
    }

    @Override
    public void write(OutputStream out, ListGlobalPermissionsResult value) throws IOException {
        writeCollection(out, ListGlobalPermissionsResultSerialiser::writePermission, value.getPermissions());
    }

    private static GlobalPermission readPermission(InputStream in) throws IOException {
        // Each permission is one byte mapped by the protocol 16 converter; writePermission must
        // use the same converter so values round-trip.
        return RoleSerialiser.PROTOCOL_16_GLOBAL_PERMISSION_CONVERTER.fromByte(EncodedDataCodec.readByte(in));
    }

    private static void writePermission(OutputStream out, GlobalPermission permission) throws IOException {
        // Writes exactly one byte per permission, which is the converter's code for that enum
        // value.
        EncodedDataCodec.writeByte(out, RoleSerialiser.PROTOCOL_16_GLOBAL_PERMISSION_CONVERTER.toByte(permission));
    }
}
