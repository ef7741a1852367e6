/*
 * Encodes and decodes log fetch responses for protocol 18 by appending a 64-bit file ID after the
 * shared fields handled by AbstractLogEntriesResponseSerialiser.
 */
package com.dortaria.diffusion.command.commands.log;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for log entries response in protocol 18, which also carries the
 * file ID.
 *
 * @see AbstractLogEntriesResponseSerialiser
 */
@Immutable
@CommandSerialiser(spec = "protocol18-log-entries-fetch-response",
    valueType = LogEntriesResponse.class)
public final class Protocol18LogEntriesResponseSerialiser extends
    AbstractLogEntriesResponseSerialiser {

  @Override
  protected LogEntriesResponse completeRead(InputStream is,
                                            long firstEntry,
                                            long entryCount,
                                            long maxEntriesAvailable,
                                            long firstLineNumber,
                                            IBytes entries)
      throws IOException {
    // The base class has already read first entry, entry count, maximum available, first line
    // number and the entries bytes, so the next value on the stream is the file ID.
    long fileId = EncodedDataCodec.readInt64(is);
    return new LogEntriesResponse(firstEntry,
                                  entryCount,
                                  fileId,
                                  maxEntriesAvailable,
                                  firstLineNumber,
                                  entries);
  }

  @Override
  public void write(OutputStream os, LogEntriesResponse response)
      throws IOException {
    // The shared fields must go first so the file ID lands after the entries bytes, where
    // completeRead expects it.
    super.write(os, response);
    EncodedDataCodec.writeInt64(os, response.getFileId());
  }

}
