package com.dortaria.diffusion.timeseries.query;

import net.jcip.annotations.Immutable;

/**
 * Represents a request for range of events for the time series topic.
 *
 */
@Immutable
public final class RangeQueryRequest {
  /**
   * The path of the topic from which to select the range of values.
   */
  private final String topicPath;

  /**
   * The range query parameters that describe the range of values to select.
   *
   */
  private final RangeQueryParameters parameters;

  /**
   * Constructor.
   * 
   * @param topicPath the path of the topic from which values will be selected
   * @param parameters the range query parameters
   */
  public RangeQueryRequest(
      String topicPath,
      RangeQueryParameters parameters) {
    this.topicPath = topicPath;
    this.parameters = parameters;
  }

  /**
   * @return the topic path
   */
  public String getTopicPath() {
    return topicPath;
  }

  /**
   * @return the range query parameters
   */
  public RangeQueryParameters getParameters() {
    return parameters;
  }

  @Override
  public int hashCode() {
    // Both fields are dereferenced here and in equals, so a request built with a null path or null
    // parameters throws NullPointerException.
    int result = parameters.hashCode();
    result = 31 * result + topicPath.hashCode();
    return result;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    } else if (!(o instanceof RangeQueryRequest)) {
      return false;
    }

    RangeQueryRequest other = (RangeQueryRequest) o;
    return
        topicPath.equals(other.topicPath) &&
        parameters.equals(other.parameters);
  }

  @Override
  public String toString() {
    // Renders as the parameters' text followed by .selectFrom("path"), for example
    // ....selectFrom("a/b").
    return parameters.toString() + ".selectFrom(\"" + topicPath + "\")";
  }
}
