/*
 * Encodes an MQTT session notification as its session id followed by the client id and the
 * principal as strings. Encoding of the session id is delegated to the injected
 * SessionIdSerialiser, which writes two 64-bit integers. Reading consumes the same sequence and
 * builds a new notification from it. The write and read orders must match exactly.
 */
package com.dortaria.diffusion.session.mqtt;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link MQTTSessionNotification}.
 */
@Immutable
@CommandSerialiser(
    spec = "mqtt-session-notification",
    valueType = MQTTSessionNotification.class)
public final class MQTTSessionNotificationSerialiser
    extends AbstractSerialiser<MQTTSessionNotification> {

    /**
     * Handles the session id portion of the payload, so the id format is defined in one place.
     */
    private final SessionIdSerialiser sessionIdSerialiser;

    public MQTTSessionNotificationSerialiser(
        SessionIdSerialiser sessionIdSerialiser) {

        this.sessionIdSerialiser = sessionIdSerialiser;
    }

    @Override
    public void write(
        OutputStream out,
        MQTTSessionNotification value) throws IOException {

        // The session id comes first, so a reader must decode it before reading the two strings.
        sessionIdSerialiser.write(out, value.getSessionId());
        EncodedDataCodec.writeString(out, value.getClientId());
        EncodedDataCodec.writeString(out, value.getPrincipal());
    }

    @Override
    protected MQTTSessionNotification readUnchecked(InputStream in)
        throws IOException {

        // The read uses the same serialiser that wrote the id, so the id's field layout stays
        // consistent on both sides.
        InternalSessionId sessionId = sessionIdSerialiser.read(in);
        String clientId = EncodedDataCodec.readString(in);
        String principal = EncodedDataCodec.readString(in);
        return new MQTTSessionNotification(
            sessionId,
            clientId,
            principal);
    }
}
