/*
 * Converts SerialisedObject values to and from a stream for the "serialised-object" command spec.
 * The head holds the key, written by the supplied key serialiser, and then the creator string. The
 * serialised form is not written in the head; it is returned separately as trailing bytes. Reading
 * uses the same order, rebuilding the object from key, creator and a byte array.
 */
package com.dortaria.diffusion.command.commands.routing;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.TrailingBytesWriteSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for SerialisedObject.
 *
 */
@Immutable
@CommandSerialiser(spec = "serialised-object", valueType = SerialisedObject.class)
public final class SerialisedObjectSerialiser
    extends AbstractSerialiser<SerialisedObject>
    implements TrailingBytesWriteSerialiser<SerialisedObject> {

    private final SerialisedKeySerialiser keySerialiser;

    /**
     * Constructor.
     *
     * @param keySerialiser key serialiser
     */
    public SerialisedObjectSerialiser(SerialisedKeySerialiser keySerialiser) {
        this.keySerialiser = keySerialiser;
    }

    @Override
    public void writeHead(OutputStream out, SerialisedObject object) throws IOException {
        // The key must go first and the creator second, because readUnchecked reads them in that
        // order; swapping either side would misalign every later field.
        keySerialiser.write(out, object.getKey());
        EncodedDataCodec.writeString(out, object.getCreator());
    }

    @Override
    public IBytes getTail(SerialisedObject object) {
        // The returned bytes follow the head, so readUnchecked reads them last through
        // readByteArray.
        return object.getSerialisedForm();
    }

    @Override
    protected SerialisedObject readUnchecked(InputStream in) throws IOException {
        // Java evaluates the constructor arguments left to right, which gives the order key, then
        // creator, then trailing bytes, matching writeHead followed by the tail.
        return new SerialisedObject(
            keySerialiser.read(in),
            EncodedDataCodec.readString(in),
            IBytes.toIBytes(EncodedDataCodec.readByteArray(in)));
    }

    /**
     * Return the key serialiser.
     *
     * @return the key serialiser
     */
    public SerialisedKeySerialiser getKeySerialiser() {
        return keySerialiser;
    }

}
