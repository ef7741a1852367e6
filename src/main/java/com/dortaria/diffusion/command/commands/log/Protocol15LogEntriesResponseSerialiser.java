/*
 * Encodes and decodes log fetch responses for protocol 15, using only the shared fields handled by
 * AbstractLogEntriesResponseSerialiser, so no file ID travels on the wire.
 */
package com.dortaria.diffusion.command.commands.log;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for log entries response in protocol 15, which carries no file ID.
 *
 * @see AbstractLogEntriesResponseSerialiser
 */
@Immutable
@CommandSerialiser(spec = "protocol15-log-entries-fetch-response",
                   valueType = LogEntriesResponse.class)
public final class Protocol15LogEntriesResponseSerialiser extends
    AbstractLogEntriesResponseSerialiser {

  /**
   * Reads nothing beyond the shared fields the base class has already consumed, so the stream is
   * left positioned just after the entries bytes.
   */
  @Override
  protected LogEntriesResponse completeRead(InputStream is,
                                            long firstEntry,
                                            long entryCount,
                                            long maxEntriesAvailable,
                                            long firstLineNumber,
                                            IBytes entries)
      throws IOException {
    //fileId not received in this protocol, hardcode to -1
    return new LogEntriesResponse(firstEntry,
                                  entryCount,
                                  -1L,
                                  maxEntriesAvailable,
                                  firstLineNumber,
                                  entries);
  }

  @Override
  public void write(OutputStream os, LogEntriesResponse response)
      throws IOException {
    // The file ID is dropped, so a response written with file ID 7 and read back here comes out
    // with file ID -1 and no longer equals the original.
    super.write(os, response);
    //In p15, fileId is not sent.
  }

}
