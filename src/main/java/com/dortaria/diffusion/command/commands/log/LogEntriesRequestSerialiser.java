/*
 * Encodes and decodes a log fetch request as two 64-bit integers, first entry then entry count,
 * with reads and writes using the same order.
 */
package com.dortaria.diffusion.command.commands.log;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Command serialiser for fetching log entries
 */
@Immutable
@CommandSerialiser(spec = "log-entries-fetch-request",
                   valueType = LogEntriesRequest.class)
public final class LogEntriesRequestSerialiser extends
    AbstractSerialiser<LogEntriesRequest> {

  @Override
  protected LogEntriesRequest readUnchecked(InputStream is) throws IOException {
    // The first entry comes first on the wire, matching the order write uses.
    long firstEntry = EncodedDataCodec.readInt64(is);
    long entryCount = EncodedDataCodec.readInt64(is);
    return new LogEntriesRequest(firstEntry, entryCount);
  }

  @Override
  public void write(OutputStream os, LogEntriesRequest value)
      throws IOException {
    // Swapping these two writes would make readUnchecked treat the count as the first entry.
    EncodedDataCodec.writeInt64(os, value.getFirstEntry());
    EncodedDataCodec.writeInt64(os, value.getEntryCount());
  }
}
