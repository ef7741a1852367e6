/*
 * Encodes a SessionMetricCollector to a stream and rebuilds it from one, field by field through
 * EncodedDataCodec. write and readUnchecked must keep the same field order: name, export flag,
 * remove flag, filter, then the group-by list. The two booleans sit next to each other, so
 * swapping them on one side would decode without error but into the wrong fields.
 */
package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for SessionMetricCollector.
 */
@Immutable
@CommandSerialiser(
    spec = "session-metric-collector",
    valueType = SessionMetricCollector.class)
public final class SessionMetricCollectorSerialiser extends AbstractSerialiser<SessionMetricCollector> {

    @Override
    public void write(OutputStream out, SessionMetricCollector value) throws IOException {
        EncodedDataCodec.writeString(out, value.getName());
        EncodedDataCodec.writeBoolean(out, value.isExportToPrometheus());
        EncodedDataCodec.writeBoolean(out, value.isRemoveMetricsWitNoMatches());
        EncodedDataCodec.writeString(out, value.getSessionFilter());
        writeCollection(out, EncodedDataCodec::writeString, value.getGroupByProperties());
    }

    @Override
    protected SessionMetricCollector readUnchecked(InputStream in) throws IOException {
        final String name = EncodedDataCodec.readString(in);
        final boolean exportToPrometheus = EncodedDataCodec.readBoolean(in);
        final boolean removeMetricsWithNoMatches = EncodedDataCodec.readBoolean(in);
        final String sessionFilter = EncodedDataCodec.readString(in);
        // The group-by names are read into a fresh ArrayList, which the constructor then wraps
        // read-only.
        final List<String> groupByProperties = readCollection(in, ArrayList::new, EncodedDataCodec::readString);
        // Building through the constructor means a decoded empty name still fails with
        // IllegalArgumentException, just as it would for a locally created collector.
        return new SessionMetricCollector(
            name, exportToPrometheus, removeMetricsWithNoMatches, sessionFilter, groupByProperties);
    }
}
