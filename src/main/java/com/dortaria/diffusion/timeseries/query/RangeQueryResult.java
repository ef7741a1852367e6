/*
 * Holds the outcome of a range query: the data type of event values, a selected count, and a list
 * of events whose values are still raw bytes. createQueryResult turns this into a typed query
 * result. It first checks that the data type can be read as the requested class, then supplies a
 * function that converts each raw event's value to that class while keeping its metadata. Equality
 * and hashing use all three fields.
 */
package com.dortaria.diffusion.timeseries.query;

import static com.dortaria.diffusion.java7.Java7.longHashCode;

import com.dortaria.diffusion.client.features.IncompatibleTopicException;
import com.dortaria.diffusion.client.features.TimeSeries.Event;
import com.dortaria.diffusion.client.features.TimeSeries.QueryResult;
import com.dortaria.diffusion.client.features.TimeSeries.QueryResult.StreamStructure;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Represents the result of a range query request.
 */
@Immutable
public final class RangeQueryResult {
  /**
   * Used in createQueryResult both to check compatibility and to decode each event value.
   */
  private final DataType<?> valueDataType;
  /**
   * Stored as given and kept apart from the event list. toString reports it alongside the list
   * size.
   */
  private final long selectedCount;
  private final List<Event<IBytes>> events;

  /**
   * Constructor.
   * 
   * @param valueDataType the value data type
   * @param selectedCount the selected count
   * @param events the list of events
   */
  public RangeQueryResult(DataType<?> valueDataType, long selectedCount,
      List<Event<IBytes>> events) {
    this.valueDataType = valueDataType;
    this.selectedCount = selectedCount;
    this.events = events;
  }

  /**
   * @return the event data type
   */
  public DataType<?> valueDataType() {
    return valueDataType;
  }

  /**
   * @return the selected count
   */
  public long selectedCount() {
    return selectedCount;
  }

  /**
   * @return the list of events
   */
  public List<Event<IBytes>> events() {
    return events;
  }

  <V> QueryResult<V> createQueryResult(Class<? extends V> queryValueType, StreamStructure streamStructure) {
    // Checking up front makes an incompatible type fail here with IncompatibleTopicException,
    // rather than later during value conversion.
    if (!valueDataType.canReadAs(queryValueType)) {
      throw new IncompatibleTopicException("Time series topic has an incompatible event data type: " + valueDataType);
    }

    return new QueryResultImpl<V>(
        selectedCount,
        streamStructure,
        events,
        rawEvent -> {
          // Only the value is replaced. withValue keeps the raw event's metadata on the converted
          // event.
          V value = valueDataType.readAs(queryValueType, rawEvent.value());
          return rawEvent.withValue(value);
        });
  }

  @Override
  public int hashCode() {
    int result = valueDataType.hashCode();
    result = 31 * result + longHashCode(selectedCount);
    result = 31 * result + events.hashCode();
    return result;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    } else if (!(o instanceof RangeQueryResult)) {
      return false;
    }

    RangeQueryResult other = (RangeQueryResult) o;
    // Data types are compared by identity, while the events are compared with equals.
    return
        selectedCount == other.selectedCount &&
        valueDataType == other.valueDataType &&
        events.equals(other.events);
  }

  @Override
  public String toString() {
    return "RangeQueryResult event data type=" + valueDataType + " selected count=" +
        selectedCount + " event count=" + events.size();
  }

}
