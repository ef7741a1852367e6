/*
 * Encodes the property changes of a single-session request on top of
 * AbstractSessionIdRequestSerialiser, which receives the session identifier serialiser.
 * completeRead is handed the already decoded session identifier. completeWrite emits two flagged
 * sections, the overwrite map and then the remove list. Each section is a byte of 0 for empty, or
 * 1 followed by the collection's encoding, and completeRead reads them back in that order.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@code SetSessionPropertiesRequest}.
 */
@Immutable
@CommandSerialiser(
    spec = "set-session-properties-request",
    valueType = SetSessionPropertiesRequest.class)
public final class SetSessionPropertiesRequestSerialiser
    extends AbstractSessionIdRequestSerialiser<SetSessionPropertiesRequest> {

    /**
     * Constructor
     *
     * @param sessionIdSerialiser session identifier serialiser
     */
    public SetSessionPropertiesRequestSerialiser(
        SessionIdSerialiser sessionIdSerialiser) {
        // The base class keeps the session identifier serialiser; this class neither writes nor
        // reads a session identifier itself.
        super(sessionIdSerialiser);
    }

    @Override
    protected void completeWrite(
        OutputStream out,
        SetSessionPropertiesRequest request) throws IOException {
        // For example, an overwrite map of {"k":"v"} with an empty remove list writes 1, then the
        // map, then 0.
        if (request.getOverwriteProperties().isEmpty()) {
            EncodedDataCodec.writeByte(out, (byte) 0);
        } else {
            EncodedDataCodec.writeByte(out, (byte) 1);
            writeStringMap(out, request.getOverwriteProperties());
        }
        if (request.getRemoveProperties().isEmpty()) {
            EncodedDataCodec.writeByte(out, (byte) 0);
        } else {
            EncodedDataCodec.writeByte(out, (byte) 1);
            writeStrings(out, request.getRemoveProperties());
        }
    }

    @Override
    protected SetSessionPropertiesRequest completeRead(
        InputStream in,
        InternalSessionId sessionId) throws IOException {
        Map<String, String> overwrite;
        // Case 1 is listed before case 0 here, but the flag meanings match the write side. An
        // empty section decodes to an immutable empty map or list.
        switch(EncodedDataCodec.readByte(in)) {
        case 1:
            overwrite = readStringMap(in);
            break;
        case 0:
            overwrite = Collections.emptyMap();
            break;
        default:
            // An unknown flag byte fails the read with an IOException instead of guessing the
            // layout of the section.
            throw new IOException("Invalid map option byte ");
        }
        List<String> remove;
        switch(EncodedDataCodec.readByte(in)) {
        case 1:
            remove = readStrings(in);
            break;
        case 0:
            remove = Collections.emptyList();
            break;
        default:
            throw new IOException("Invalid list option byte ");
        }
        return new SetSessionPropertiesRequest(
            sessionId,
            overwrite,
            remove);
    }

}
