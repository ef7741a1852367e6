/*
 * Converts a SessionFetchQueryResult to and from a byte stream. A leading tag byte selects one of
 * two forms: a success form, which holds the sessions and the total, or an error form, which holds
 * only the error reports. Each session entry goes through the two static helpers, which pair an
 * optional start time with the property map. Error reports are handed to the serialiser injected
 * at construction.
 */
package com.dortaria.diffusion.command.commands.sessionfetch;

import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQueryResult.SessionInfo;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.types.ErrorReportSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link SessionFetchQueryResult}.
 */
@Immutable
@CommandSerialiser(spec = "session-fetch-query-result", valueType = SessionFetchQueryResult.class)
public final class SessionFetchQueryResultSerialiser extends AbstractSerialiser<SessionFetchQueryResult> {
    /**
     * Handles each ErrorReport in the error form. It is supplied once at construction and is used
     * by both write and readUnchecked.
     */
    private final ErrorReportSerialiser theErrorReportSerialiser;

    /**
     * Constructor.
     *
     * @param errorReportSerialiser the error report serialiser
     */
    public SessionFetchQueryResultSerialiser(ErrorReportSerialiser errorReportSerialiser) {
        theErrorReportSerialiser = errorReportSerialiser;
    }

    @Override
    public void write(OutputStream out, SessionFetchQueryResult result) throws IOException {
        // A result with errors is sent as its errors alone, and its sessions and total are not
        // written. A reader therefore rebuilds it through the error constructor, which gives an
        // empty session list and a total of zero.
        if (!result.hasErrors()) {
            EncodedDataCodec.writeByte(out, (byte) 0);
            writeCollection(out, SessionFetchQueryResultSerialiser::writeSessionInfo, result.sessions());
            EncodedDataCodec.writeInt32(out, result.totalSelected());
        } else {
            EncodedDataCodec.writeByte(out, (byte) 1);
            writeCollection(out, theErrorReportSerialiser, result.errors());
        }
    }

    /**
     * Any tag other than 0 is read as the error form, not only 1. Reads must keep the writer's
     * order: tag, then list, then total.
     */
    @Override
    protected SessionFetchQueryResult readUnchecked(InputStream in) throws IOException {
        byte option = EncodedDataCodec.readByte(in);
        if (option == 0) {
            List<SessionInfo> sessions = readList(in, SessionFetchQueryResultSerialiser::readSessionInfo);
            int totalSelected = EncodedDataCodec.readInt32(in);
            return new SessionFetchQueryResult(sessions, totalSelected);
        } else {
            List<ErrorReport> errors = readList(in, theErrorReportSerialiser);
            return new SessionFetchQueryResult(errors);
        }
    }

    private static SessionInfo readSessionInfo(InputStream in) throws IOException {
        byte option = EncodedDataCodec.readByte(in);
        Long startTime;
        // Tag 0 means the start time was null when written, for example after removeStartTimes. It
        // comes back as null, not as 0.
        if (option == 0) {
            startTime = null;
        } else {
            startTime = EncodedDataCodec.readInt64(in);
        }

        Map<String, String> properties = readStringMap(in);

        return new SessionInfo(startTime, properties);
    }

    /**
     * A presence byte goes before the start time because getStartTime returns null once the merger
     * strips start times. The property map follows in every case.
     */
    private static void writeSessionInfo(OutputStream out, SessionInfo sessionInfo) throws IOException {
        Long startTime = sessionInfo.getStartTime();
        if (startTime == null) {
            EncodedDataCodec.writeByte(out, (byte) 0);
        } else {
            EncodedDataCodec.writeByte(out, (byte) 1);
            EncodedDataCodec.writeInt64(out, startTime);
        }
        writeStringMap(out, sessionInfo.getProperties());
    }
}
