/*
 * Serialises the outcome of setting session properties as two flagged sections: the changed
 * properties map, then the list of added keys. Each section is a byte of 0 for an empty
 * collection, or 1 followed by the collection's encoding. Decoding reads the flags in the same
 * order and builds the result through SetSessionPropertiesResult.createResult, which wraps the map
 * as unmodifiable.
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

/**
 * Serialiser for {@link SetSessionPropertiesResult}.
 *
 */
@CommandSerialiser(
    spec = "set-session-properties-result",
    valueType = SetSessionPropertiesResult.class)
public final class SetSessionPropertiesResultSerialiser
    extends AbstractSerialiser<SetSessionPropertiesResult> {

    /*
     * (non-Javadoc)
     * @see com.dortaria.diffusion.io.serialisation.impl.
     * AbstractSerialiser#write(java.io.OutputStream, java.lang.Object)
     */
    @Override
    public void write(OutputStream out, SetSessionPropertiesResult result)
        throws IOException {
        // An empty changed map is written as the flag byte alone, so the reader must substitute an
        // empty map rather than read map data.
        if (result.getChangedProperties().isEmpty()) {
            EncodedDataCodec.writeByte(out, (byte) 0);
        } else {
            EncodedDataCodec.writeByte(out, (byte) 1);
            writeStringMap(out, result.getChangedProperties());
        }
        if (result.getAddedProperties().isEmpty()) {
            EncodedDataCodec.writeByte(out, (byte) 0);
        } else {
            EncodedDataCodec.writeByte(out, (byte) 1);
            writeStrings(out, result.getAddedProperties());
        }
    }

    /*
     * (non-Javadoc)
     * @see com.dortaria.diffusion.io.serialisation.impl.
     * AbstractSerialiser#readUnchecked(java.io.InputStream)
     */
    @Override
    protected SetSessionPropertiesResult readUnchecked(InputStream in)
        throws IOException {
        // The flag is held in a local so that an invalid value can appear in the exception
        // message; for example, a byte of 2 gives "Invalid map option byte 2".
        final byte mapOption = EncodedDataCodec.readByte(in);
        Map<String, String> changed;
        switch(mapOption) {
        case 1:
            changed = readStringMap(in);
            break;
        case 0:
            // Collections.emptyMap is already immutable, and createResult still wraps it in an
            // unmodifiable view.
            changed = Collections.emptyMap();
            break;
        default:
            throw new IOException(
                "Invalid map option byte " + mapOption);
        }
        final byte listOption = EncodedDataCodec.readByte(in);
        List<String> added;
        switch(listOption) {
        case 1:
            added = readStrings(in);
            break;
        case 0:
            // createResult wraps only the map, so the decoded added list is kept as returned here
            // or by readStrings.
            added = Collections.emptyList();
            break;
        default:
            throw new IOException(
                "Invalid list option byte " + listOption);
        }
        // Building through createResult rather than the private constructor keeps the changed map
        // unmodifiable in every decoded result.
        return SetSessionPropertiesResult.createResult(
            changed,
            added);
    }

}
