/*
 * Encodes and decodes a filter request as the filter string followed by two sections: the
 * properties to overwrite, then the keys to remove. Each section starts with a flag byte. A flag
 * of 0 means the collection is empty and nothing more is written, and a flag of 1 is followed by
 * the collection's own encoding. readUnchecked reads the same fields in the same order, so the two
 * methods must change together.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@code SetSessionPropertiesFilterRequest}.
 */
@Immutable
@CommandSerialiser(
    spec = "set-session-properties-filter-request",
    valueType = SetSessionPropertiesFilterRequest.class)
public final class SetSessionPropertiesFilterRequestSerialiser
    extends AbstractSerialiser<SetSessionPropertiesFilterRequest> {

    @Override
    public void write(
        OutputStream out,
        SetSessionPropertiesFilterRequest request)
        throws IOException {
        EncodedDataCodec.writeString(out, request.getFilter());
        // An empty map costs only the flag byte. For example, an overwrite map of {} and a remove
        // list of ["a"] give the filter, then 0, then 1 followed by the list.
        if (request.getOverwriteProperties().isEmpty()) {
            out.write(0);
        } else {
            out.write(1);
            writeStringMap(out, request.getOverwriteProperties());
        }
        if (request.getRemoveProperties().isEmpty()) {
            out.write(0);
        } else {
            out.write(1);
            writeStrings(out, request.getRemoveProperties());
        }
    }

    @Override
    protected SetSessionPropertiesFilterRequest readUnchecked(InputStream in)
        throws IOException {
        final String filter = EncodedDataCodec.readString(in);
        Map<String, String> map;
        // out.write(int) emits one byte, which matches the single byte read here by
        // EncodedDataCodec.readByte.
        switch(EncodedDataCodec.readByte(in)) {
        case 0:
            // A 0 flag yields the immutable Collections.emptyMap and reads no map data.
            map = Collections.emptyMap();
            break;
        case 1:
            map = readStringMap(in);
            break;
        default:
            // Any flag other than 0 or 1 ends the read with an IOException, so the remaining bytes
            // are not interpreted.
            throw new IOException("Invalid map option byte ");
        }
        List<String> list;
        switch(EncodedDataCodec.readByte(in)) {
        case 0:
            list = Collections.emptyList();
            break;
        case 1:
            list = readStrings(in);
            break;
        default:
            throw new IOException("Invalid list option byte ");
        }
        return new SetSessionPropertiesFilterRequest(
            filter,
            map,
            list);
    }

}
