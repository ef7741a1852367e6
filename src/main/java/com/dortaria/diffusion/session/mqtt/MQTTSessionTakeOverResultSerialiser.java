/*
 * Encodes a takeover result as a collection of session ids and decodes it back into a new result.
 * Each element is written and read through the injected SessionIdSerialiser, so every id takes two
 * 64-bit integers on the wire.
 */
package com.dortaria.diffusion.session.mqtt;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

@Immutable
@CommandSerialiser(
    spec = "mqtt-session-takeover-result",
    valueType = MQTTSessionTakeOverResult.class)
public final class MQTTSessionTakeOverResultSerialiser
    extends AbstractSerialiser<MQTTSessionTakeOverResult> {

    /**
     * Handles each session id element in both directions.
     */
    private final SessionIdSerialiser sessionIdSerialiser;

    public MQTTSessionTakeOverResultSerialiser(
        SessionIdSerialiser sessionIdSerialiser) {

        this.sessionIdSerialiser = sessionIdSerialiser;
    }

    @Override
    public void write(
        OutputStream out,
        MQTTSessionTakeOverResult value) throws IOException {

        // Only the conflicting-session list is written; the result has no other field.
        writeCollection(out, sessionIdSerialiser, value.getConflictingSessions());
    }

    @Override
    protected MQTTSessionTakeOverResult readUnchecked(InputStream in)
        throws IOException {

        // The decoded list is wrapped directly in a new result, which mirrors the single
        // collection that write produces.
        return new MQTTSessionTakeOverResult(
            readList(
                in,
                sessionIdSerialiser
            )
        );
    }
}
