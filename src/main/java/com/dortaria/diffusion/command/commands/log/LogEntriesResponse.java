package com.dortaria.diffusion.command.commands.log;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.java7.Java7;

import net.jcip.annotations.Immutable;

/**
 * A value object representing a response containing log entries from the
 * server.
 */
@Immutable
public final class LogEntriesResponse {

  private final long firstEntry;
  private final long entryCount;
  /**
   * Protocol 15 responses never carry this field, so their serialiser sets it to -1.
   */
  private final long fileId;
  private final long maxEntriesAvailable;
  /**
   * equals, hashCode and toString dereference this field, so a null entries value makes them
   * throw.
   */
  private final IBytes entries;
  private final long firstLineNumber;


  /**
   * Public constructor
   *
   * @param firstEntry - the first entry in this response
   * @param entryCount - number of entries in this response
   * @param fileId - The ID for the server log file
   * @param maxEntriesAvailable - maxEntries in the log file.
   * @param firstLineNumber - first line number in the response
   * @param entries - the actual log data
   */
  public LogEntriesResponse(long firstEntry,
                            long entryCount,
                            long fileId,
                            long maxEntriesAvailable,
                            long firstLineNumber,
                            IBytes entries) {
    this.firstEntry = firstEntry;
    this.entryCount = entryCount;
    this.fileId = fileId;
    this.maxEntriesAvailable = maxEntriesAvailable;
    this.firstLineNumber = firstLineNumber;
    this.entries = entries;
  }


  /**
   * @return firstEntry
   */
  public long getFirstEntry() {
    return this.firstEntry;
  }


  /**
   * @return entryCount
   */
  public long getEntryCount() {
    return this.entryCount;
  }

  /**
   * @return fileId
   */
  public long getFileId() {
    return this.fileId;
  }


  /**
   * @return maxEntriesAvailable
   */
  public long getMaxEntriesAvailable() {
    return this.maxEntriesAvailable;
  }


  /**
   * @return firstLineNumber
   */
  public long getFirstLineNumber() {
    return this.firstLineNumber;
  }


  /**
   * @return entries
   */
  public IBytes getEntries() {
    return this.entries;
  }





  @Override
  public int hashCode() {
    int result = Java7.longHashCode(this.firstEntry);

    result = 31 * result + Java7.longHashCode(this.entryCount);
    result = 31 * result + Java7.longHashCode(this.fileId);
    result = 31 * result + Java7.longHashCode(this.maxEntriesAvailable);
    result = 31 * result + Java7.longHashCode(this.firstLineNumber);
    // entryCount is mixed in a second time here. Because it is the same field, equal objects still
    // get equal hashes.
    result = 31 * result + Java7.longHashCode(this.entryCount);
    // The entries are hashed by their content through IBytes, consistent with the equals
    // comparison below.
    result = 31 * result + this.entries.hashCode();

    return result;
  }



  @Override
  public boolean equals(Object obj) {
    // standard boilerplate
    if (this == obj) {
      return true;
    } else if (obj == null) {
      return false;
    } else if (getClass() != obj.getClass()) {
      return false;
    }


    LogEntriesResponse other = (LogEntriesResponse) obj;

    return this.firstEntry == other.firstEntry
           && this.entryCount == other.entryCount
           && this.fileId == other.fileId
           && this.maxEntriesAvailable == other.maxEntriesAvailable
           && this.firstLineNumber == other.firstLineNumber
           && this.entries.equals(other.entries);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(128);
    sb.append("LogEntriesResponse [firstEntry=").append(this.firstEntry);
    sb.append(", entryCount=").append(this.entryCount);
    sb.append(", fileId=").append(this.fileId);
    sb.append(", maxEntriesAvailable=").append(this.maxEntriesAvailable);
    sb.append(", firstLineNumber=").append(this.firstLineNumber);
    sb.append(", entries=");
    // At most 8 bytes of entries are rendered as hex, which keeps the output short for large logs.
    this.entries.appendHex(sb, 8);
    sb.append(']');

    return sb.toString();
  }

}
