/*
 * Serialises a SessionMetricCollectorList as a collection whose elements are each encoded by the
 * injected SessionMetricCollectorSerialiser. Writing and reading both go through that one element
 * serialiser, so the per-collector field order defined there governs every entry in the list.
 */
package com.dortaria.diffusion.statistics.metriccollectors.service;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricCollectorSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for SessionMetricCollectorList.
 */
@Immutable
@CommandSerialiser(
    spec = "session-metric-collectors",
    valueType = SessionMetricCollectorList.class)
public final class SessionMetricCollectorListSerialiser extends AbstractSerialiser<SessionMetricCollectorList> {

    /**
     * Supplied by the constructor and reused for every element in both directions.
     */
    private final SessionMetricCollectorSerialiser sessionMetricCollectorSerialiser;

    public SessionMetricCollectorListSerialiser(final SessionMetricCollectorSerialiser sessionMetricCollectorSerialiser) {
        this.sessionMetricCollectorSerialiser = sessionMetricCollectorSerialiser;
    }

    @Override
    public void write(OutputStream out, SessionMetricCollectorList value) throws IOException {
        writeCollection(out, sessionMetricCollectorSerialiser, value.getCollectors());
    }

    @Override
    protected SessionMetricCollectorList readUnchecked(InputStream in) throws IOException {
        // Decodes each entry with the same element serialiser used by write, then wraps the
        // resulting list.
        return new SessionMetricCollectorList(readList(in, sessionMetricCollectorSerialiser));
    }
}
