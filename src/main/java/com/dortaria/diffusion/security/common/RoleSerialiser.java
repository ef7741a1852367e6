package com.dortaria.diffusion.security.common;

import com.dortaria.diffusion.client.features.control.clients.SecurityControl;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * {@link SecurityControl.Role} serialiser. The protocol versions differ in the global permissions
 * they can carry and in whether the locking principal is sent; use the factory method for the
 * version required.
 */
@Immutable
public final class RoleSerialiser extends AbstractSerialiser<SecurityControl.Role> {

    /**
     * Global permission codes before protocol 16, which has no topic view permissions.
     */
    private static final EnumConverter<GlobalPermission> PROTOCOL_14_GLOBAL_PERMISSION_CONVERTER =
        new EnumConverter.Builder<>(GlobalPermission.class)
            .bimap(0, GlobalPermission.AUTHENTICATE)
            .bimap(1, GlobalPermission.VIEW_SESSION)
            .bimap(2, GlobalPermission.MODIFY_SESSION)
            .bimap(3, GlobalPermission.REGISTER_HANDLER)
            .bimap(4, GlobalPermission.VIEW_SERVER)
            .bimap(5, GlobalPermission.CONTROL_SERVER)
            .bimap(6, GlobalPermission.VIEW_SECURITY)
            .bimap(7, GlobalPermission.MODIFY_SECURITY)
            .bimap(8, GlobalPermission.UNKNOWN_GLOBAL_PERMISSION)
            .unmapped(GlobalPermission.READ_TOPIC_VIEWS)
            .unmapped(GlobalPermission.MODIFY_TOPIC_VIEWS)
            .build();

    /**
     * Global permission codes from protocol 16. The codes of the protocol 14 converter are kept,
     * and the topic view permissions follow them.
     */
    public static final EnumConverter<GlobalPermission> PROTOCOL_16_GLOBAL_PERMISSION_CONVERTER =
        new EnumConverter.Builder<>(GlobalPermission.class)
            .bimap(0, GlobalPermission.AUTHENTICATE)
            .bimap(1, GlobalPermission.VIEW_SESSION)
            .bimap(2, GlobalPermission.MODIFY_SESSION)
            .bimap(3, GlobalPermission.REGISTER_HANDLER)
            .bimap(4, GlobalPermission.VIEW_SERVER)
            .bimap(5, GlobalPermission.CONTROL_SERVER)
            .bimap(6, GlobalPermission.VIEW_SECURITY)
            .bimap(7, GlobalPermission.MODIFY_SECURITY)
            .bimap(8, GlobalPermission.UNKNOWN_GLOBAL_PERMISSION)
            .bimap(9, GlobalPermission.READ_TOPIC_VIEWS)
            .bimap(10, GlobalPermission.MODIFY_TOPIC_VIEWS)
            .build();

    /**
     * Path permission codes from protocol 14.
     */
    public static final EnumConverter<PathPermission> PROTOCOL_14_PATH_PERMISSION_CONVERTER =
        new EnumConverter.Builder<>(PathPermission.class)
            .bimap(0, PathPermission.SELECT_TOPIC)
            .bimap(1, PathPermission.READ_TOPIC)
            .bimap(2, PathPermission.UPDATE_TOPIC)
            .bimap(3, PathPermission.MODIFY_TOPIC)
            .bimap(4, PathPermission.SEND_TO_MESSAGE_HANDLER)
            .bimap(5, PathPermission.SEND_TO_SESSION)
            .bimap(6, PathPermission.QUERY_OBSOLETE_TIME_SERIES_EVENTS)
            .bimap(7, PathPermission.EDIT_TIME_SERIES_EVENTS)
            .bimap(8, PathPermission.EDIT_OWN_TIME_SERIES_EVENTS)
            .bimap(9, PathPermission.ACQUIRE_LOCK)
            .bimap(10, PathPermission.UNKNOWN_PATH_PERMISSION)
            .build();

    /**
     * The two converters fix the numeric code of each permission on the wire. Writer and reader
     * must be built by the same factory method, or the codes and fields will not line up.
     */
    private final EnumConverter<GlobalPermission> globalPermissionConverter;
    private final EnumConverter<PathPermission> pathPermissionConverter;
    /**
     * When true, write appends a presence flag after the included roles and readUnchecked consumes
     * it. When false, neither side touches it, so the stream for protocols 14 and 16 ends at the
     * included roles.
     */
    private final boolean hasLockingPrincipal;

    private RoleSerialiser(
        EnumConverter<GlobalPermission> globalPermissionConverter,
        EnumConverter<PathPermission> pathPermissionConverter,
        boolean hasLockingPrincipal) {
        this.globalPermissionConverter = globalPermissionConverter;
        this.pathPermissionConverter = pathPermissionConverter;
        this.hasLockingPrincipal = hasLockingPrincipal;
    }

    /**
     * @return the role serialiser for protocol 14, which has no topic view permissions and no
     *         locking principal
     */
    public static RoleSerialiser createProtocol14RoleSerialiser() {
        // Protocol 14 and 16 differ only in the global permission converter. In the protocol 14
        // converter, READ_TOPIC_VIEWS and MODIFY_TOPIC_VIEWS have no code.
        return new RoleSerialiser(
            PROTOCOL_14_GLOBAL_PERMISSION_CONVERTER,
            PROTOCOL_14_PATH_PERMISSION_CONVERTER,
            false);
    }

    /**
     * @return the role serialiser for protocol 16, which adds the topic view permissions
     */
    public static RoleSerialiser createProtocol16RoleSerialiser() {
        return new RoleSerialiser(
            PROTOCOL_16_GLOBAL_PERMISSION_CONVERTER,
            PROTOCOL_14_PATH_PERMISSION_CONVERTER,
            false);
    }

    /**
     * @return the role serialiser for protocol 17, which adds the locking principal
     */
    public static RoleSerialiser createProtocol17RoleSerialiser() {
        // Same converters as protocol 16, so the only wire change is the trailing locking
        // principal.
        return new RoleSerialiser(
            PROTOCOL_16_GLOBAL_PERMISSION_CONVERTER,
            PROTOCOL_14_PATH_PERMISSION_CONVERTER,
            true);
    }

    @Override
    public void write(OutputStream out, SecurityControl.Role role) throws IOException {
        // Wire order is name, global permissions, default path permissions, path permissions by
        // path, included roles and, from protocol 17, the locking principal; readUnchecked reads
        // them back in the same order.
        EncodedDataCodec.writeString(out, role.getName());
        // Global permissions go through the version's converter, so a permission's code depends on
        // the protocol chosen at construction.
        writeEnums(out, globalPermissionConverter, role.getGlobalPermissions());
        writeEnums(out, pathPermissionConverter, role.getDefaultPathPermissions());
        // Keys are written as strings. Each path's set uses the same path converter as the default
        // path permissions.
        writeMap(
            out,
            EncodedDataCodec::writeString,
            (o, permissions) -> writeEnums(o, pathPermissionConverter, permissions),
            role.getPathPermissions());
        writeStrings(out, role.getIncludedRoles());
        if (hasLockingPrincipal) {
            // The lock is sent as a presence flag followed by the name only when present.
            final boolean hasLock = role.getLockingPrincipal().isPresent();
            // The flag is written even when there is no lock, so the reader always finds a boolean
            // here from protocol 17 on.
            EncodedDataCodec.writeBoolean(out, hasLock);
            if (hasLock) {
                EncodedDataCodec.writeString(out, role.getLockingPrincipal().get());
            }
        }
    }

    /**
     * Any change to the field order here must be made in write too. The stream carries no field
     * tags to resynchronise on.
     */
    @Override
    protected SecurityControl.Role readUnchecked(InputStream in) throws IOException {
        final String name = EncodedDataCodec.readString(in);
        final Set<GlobalPermission> globalPermissions =
            readEnumSet(GlobalPermission.class, in, globalPermissionConverter);
        final Set<PathPermission> defaultPathPermissions =
            readEnumSet(PathPermission.class, in, pathPermissionConverter);
        final Map<String, Set<PathPermission>> pathPermissions = readMap(
            in,
            EncodedDataCodec::readString,
            i -> readEnumSet(PathPermission.class, i, pathPermissionConverter));
        // The included role names are copied into an immutable set before being handed to the
        // role.
        final Set<String> includedRoles = ImmutableSet.from(readStrings(in));
        // The && short-circuits. Before protocol 17 no flag is read, and a missing lock is passed
        // to the role as null.
        final String lockingPrincipal = hasLockingPrincipal && EncodedDataCodec.readBoolean(in) ?
            EncodedDataCodec.readString(in) :
            null;
        return new RoleImpl(
            name,
            globalPermissions,
            defaultPathPermissions,
            pathPermissions,
            includedRoles,
            lockingPrincipal);
    }
}
