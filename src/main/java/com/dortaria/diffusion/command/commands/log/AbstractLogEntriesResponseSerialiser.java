package com.dortaria.diffusion.command.commands.log;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Abstract serialiser for a LogEntriesResponse object.  Provides a partial
 * implementation for the <code>readUnchecked()</code> method.  Subclasses must
 * provide an implementation for <code>completeRead()</code>, which instantiates
 * the <code>LogEntriesResponse</code>.
 */
public abstract class AbstractLogEntriesResponseSerialiser
    extends AbstractSerialiser<LogEntriesResponse> {

  @Override
  protected LogEntriesResponse readUnchecked(InputStream is)
      throws IOException {
    // Fields are read in the exact order write() emits them: first entry, entry count, max entries
    // available, first line number, then the entries. Subclass fields follow only after all of
    // these.
    long firstEntry = EncodedDataCodec.readInt64(is);
    long entryCount = EncodedDataCodec.readInt64(is);
    long maxEntriesAvailable = EncodedDataCodec.readInt64(is);
    long firstLineNumber = EncodedDataCodec.readInt64(is);
    IBytes entries = IBytes.toIBytes(EncodedDataCodec.readByteArray(is));
    // The stream is handed on positioned just after the entries, so completeRead reads any
    // protocol-specific trailing fields from there.
    return completeRead(is, firstEntry, entryCount, maxEntriesAvailable,
                        firstLineNumber, entries);
  }

  /**
   * Concrete classes must provide an implementation of this method.  That
   * implementation must read the fields that are specific to the subclass,
   * and then instantiate the response.
   *
   * @param is - the Input stream to read from
   * @param firstEntry - the first entry in the response
   * @param entryCount - number of entries in this fetch.
   * @param maxEntriesAvailable - maxEntries in the log file.
   * @param firstLineNumber - first line number in the response
   * @param entries - the actual log data
   *
   * @return - the LogEntriesResponse read
   * @throws IOException - if there is a problem reading the input stream
   */
  protected abstract LogEntriesResponse completeRead(InputStream is,
                                                     long firstEntry,
                                                     long entryCount,
                                                     long maxEntriesAvailable,
                                                     long firstLineNumber,
                                                     IBytes entries)
      throws IOException;

  @Override
  public void write(OutputStream os, LogEntriesResponse response)
      throws IOException {
    // The field order here must match readUnchecked; a subclass appends its own fields only after
    // super.write returns.
    EncodedDataCodec.writeInt64(os, response.getFirstEntry());
    EncodedDataCodec.writeInt64(os, response.getEntryCount());
    EncodedDataCodec.writeInt64(os, response.getMaxEntriesAvailable());
    EncodedDataCodec.writeInt64(os, response.getFirstLineNumber());
    writeIBytes(os, response.getEntries());
  }

  private static void writeIBytes(OutputStream os, IBytes bytes)
      throws IOException {
    // The entries go as a 32-bit length prefix followed by the raw bytes, which the read side
    // takes back in as a single byte array.
    EncodedDataCodec.writeInt32(os, bytes.length());
    bytes.copyTo(os);
  }

}
