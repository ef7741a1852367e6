package com.dortaria.diffusion.datatype.mqtt;

import com.dortaria.diffusion.io.bytes.PartialArrayIBytes;
import com.dortaria.diffusion.utils.CharsetUtils;

import net.jcip.annotations.Immutable;

/**
 * An immutable wrapper for MQTT UTF-8 encoded binary data
 */
@Immutable
public final class MQTTUTF8 extends PartialArrayIBytes {

    /**
     * Constructor.
     *
     * @param bytes the UTF-8 encoded string. It is the caller's responsibility to ensure that the bytes represent a
     * valid UTF-8 string
     */
    public MQTTUTF8(byte[] bytes) {
        // The array must not be null; its length is read here. No check is made that the bytes are
        // valid UTF-8.
        super(bytes, 0, bytes.length);
    }

    /**
     * Constructor.
     *
     * @param bytes  the bytes.
     * @param offset offset of the bytes in the buffer.
     * @param length length of the bytes.
     */
    public MQTTUTF8(byte[] bytes, int offset, int length) {
        super(bytes, offset, length);
    }

    @Override
    public String toString() {
        // Decodes only the offset/length window, and does so again on every call; the result is
        // not cached.
        return CharsetUtils.bytesUTF8ToString(bytes(), offset(), length());
    }
}
