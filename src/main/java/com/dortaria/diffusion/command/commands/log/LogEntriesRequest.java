package com.dortaria.diffusion.command.commands.log;

import com.dortaria.diffusion.java7.Java7;

import net.jcip.annotations.Immutable;

/**
 * A value object representing a request to fetch log entries from the server.
 */
@Immutable
public final class LogEntriesRequest {

  /**
   * No range check is made on either value, so negative or zero counts pass through unchanged.
   */
  private final long firstEntry;
  private final long entryCount;

  /**
   * Public constructor
   *
   * @param firstEntry - the first entry to fetch
   * @param entryCount - the number of entries to fetch
   */
  public LogEntriesRequest(long firstEntry, long entryCount) {
    this.firstEntry = firstEntry;
    this.entryCount = entryCount;
  }

  /**
   * @return firstEntry.
   */
  public long getFirstEntry() {
    return this.firstEntry;
  }

  /**
   * @return entryCount.
   */
  public long getEntryCount() {
    return this.entryCount;
  }

  @Override
  public int hashCode() {
    // Both fields are combined with the usual multiplier of 31, matching equals, which compares
    // exactly these two fields.
    int result = Java7.longHashCode(this.firstEntry);

    result = 31 * result + Java7.longHashCode(this.entryCount);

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


    LogEntriesRequest other = (LogEntriesRequest) obj;

    return this.firstEntry == other.firstEntry &&
           this.entryCount == other.entryCount;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(48);
    sb.append("LogEntriesRequest [firstEntry=").append(this.firstEntry);
    sb.append(", entryCount=").append(this.entryCount);
    sb.append(']');

    return sb.toString();
  }
}
