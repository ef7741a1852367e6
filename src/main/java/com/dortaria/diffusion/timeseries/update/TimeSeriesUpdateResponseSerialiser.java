/*
 * Converts the event metadata returned by a time series update to and from bytes. Both directions
 * hand the stream to static methods of EventMetadataImpl, so the wire layout is defined there. The
 * class holds no state.
 */
package com.dortaria.diffusion.timeseries.update;

import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.timeseries.event.EventMetadataImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for the {@link TimeSeries.EventMetadata} returned by a time series update.
 *
 */
@Immutable
@CommandSerialiser(spec = "time-series-update-response", valueType = TimeSeries.EventMetadata.class)
public final class TimeSeriesUpdateResponseSerialiser extends AbstractSerialiser<TimeSeries.EventMetadata> {

    @Override
    public void write(OutputStream out, TimeSeries.EventMetadata value) throws IOException {
        EventMetadataImpl.writeMetadata(out, value);
    }

    /**
     * Returns whatever readMetadata builds, typed only as the EventMetadata interface.
     */
    @Override
    protected TimeSeries.EventMetadata readUnchecked(InputStream in) throws IOException {
        return EventMetadataImpl.readMetadata(in);
    }
}
