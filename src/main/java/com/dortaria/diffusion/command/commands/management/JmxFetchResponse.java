package com.dortaria.diffusion.command.commands.management;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Value object for responses from server on the management channel, containing
 * MBean information that was requested by the client.  Holds a map of server
 * name to {@link JmxResultWrapper}, each containing either the fetched data or
 * the reason the fetch failed.
 *
 * @see JmxResultWrapper
 */
@Immutable
public final class JmxFetchResponse {
  private final Map<String, JmxResultWrapper> serverJmxResponses;

  /**
   * Constructor taking an existing map of results.
   *
   * @param serverJmxResponses - a map of server name to {@link JmxResultWrapper}
   */
  public JmxFetchResponse(Map<String, JmxResultWrapper> serverJmxResponses) {
    // The caller's map is stored directly, so later puts go into that same map.
    this.serverJmxResponses = serverJmxResponses;
  }

  /**
   * Default constructor, creating an empty map of results.
   */
  public JmxFetchResponse() {
    // The map is mutable and put() writes into it, despite the class annotation.
    this.serverJmxResponses = new HashMap<>();
  }

  /**
   * Accessor for the map of server name to {@link JmxResultWrapper} object.
   *
   * @return the underlying map
   */
  public Map<String, JmxResultWrapper> getMap() {
    return this.serverJmxResponses;
  }

  /**
   * Wraps the byte representation of fetched MBeans and stores it under the
   * server name.
   *
   * @param serverName - the name of the server
   * @param bytes - the fetched MBeans
   */
  public void put(String serverName, IBytes bytes) {
    this.serverJmxResponses.put(serverName, new JmxResultWrapper(bytes));
  }

  /**
   * Method for storing errors instead of data.
   *
   * @param serverName - the name of the server
   * @param errorReason - reason for failure to fetch MBeans
   */
  public void put(String serverName, ErrorReason errorReason) {
    this.serverJmxResponses.put(serverName, new JmxResultWrapper(errorReason));
  }


  /**
   * If the response holds a single result, this method unwraps it, throwing
   * any error reason as an exception.
   *
   * @return <code>IBytes</code> object containing the MBean data
   * @throws IllegalStateException if the map does not contain exactly one
   *         object
   * @throws ErrorReasonException if the contained object does not have data
   */
  public IBytes getUniqueValue() {
    // The condition is exactly one entry. An empty map throws just as a map with several entries
    // does.
    if (this.serverJmxResponses.size() != 1) {
      throw new IllegalStateException(
          "getUniqueValue called on non-single-value JMX fetch response");
    } else {

      // With a single entry, the server name key is ignored and only the wrapped value matters.
      JmxResultWrapper result =
          this.serverJmxResponses.values().iterator().next();

      if (!result.hasResult()) {
        // A failed fetch surfaces as an exception carrying its error reason, instead of a null
        // return.
        throw new ErrorReasonException(result.getErrorReason());
      }

      return result.getBytes();
    }

  }

  @Override
  public int hashCode() {
    return this.serverJmxResponses.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    JmxFetchResponse other = (JmxFetchResponse) obj;
    return this.serverJmxResponses == other.serverJmxResponses
        || this.serverJmxResponses.equals(other.serverJmxResponses);
  }

  @Override
  public String toString() {
    return "ClusterJMXFetchResponse [serverJmxResponses="
        + this.serverJmxResponses + "]";
  }

  /**
   * Wrapper class for stored bytes or error reason
   */
  public static class JmxResultWrapper {
    private final IBytes bytes;
    private final ErrorReason errorReason;

    /**
     * Construct with MBean data
     *
     * @param bytes - MBean data
     */
    JmxResultWrapper(IBytes bytes) {
      this.bytes = bytes;
      this.errorReason = null;
    }

    /**
     * Construct with error reason
     *
     * @param errorReason - the reason the fetch failed
     */
    JmxResultWrapper(ErrorReason errorReason) {
      this.bytes = null;
      this.errorReason = errorReason;
    }

    /**
     * Test whether there was an error with the fetch or if there was no error.
     *
     * @return <code>boolean</code> - true if there was no error
     */
    public boolean hasResult() {
      // A result counts as successful only when bytes is non-null. A wrapper built with null bytes
      // therefore reports an error, even if errorReason is also null.
      return this.bytes != null;
    }

    /**
     * @return <code>IBytes</code> wrapped by this object
     */
    public IBytes getBytes() {
      return this.bytes;
    }

    /**
     * @return reason for failure for this wrapped request
     */
    public ErrorReason getErrorReason() {
      return this.errorReason;
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((this.bytes == null) ? 0 : this.bytes.hashCode());
      result = prime * result
          + ((this.errorReason == null) ? 0 : this.errorReason.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }
      JmxResultWrapper other = (JmxResultWrapper) obj;
      if (this.bytes == null) {
        if (other.bytes != null) {
          return false;
        }
      } else if (!this.bytes.equals(other.bytes)) {
        return false;
      }
      if (this.errorReason == null) {
        if (other.errorReason != null) {
          return false;
        }
      } else if (!this.errorReason.equals(other.errorReason)) {
        return false;
      }
      return true;
    }

    @Override
    public String toString() {
      return "JmxResultWrapper [bytes=" + this.bytes
          + ", errorReason=" + this.errorReason + "]";
    }

  }

}
