package com.dortaria.diffusion.command.commands.management;

import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Value object for requests from clients to the server's management channel
 * for server MBeans that should be fetched.  Contains a list of MBeans that
 * should be fetched, and a boolean to specify whether the fetch should be
 * cluster-wide.
 */
@Immutable
public final class JmxFetchRequest {
  private final List<String> objectNames;
  private final boolean clustered;

  /**
   * Public constructor.
   *
   * @param objectNames - the MBeans to fetch
   * @param clustered - whether the fetch should be cluster-wide or not.
   */
  public JmxFetchRequest(List<String> objectNames, boolean clustered) {
    // The list is stored as given, so the request's contents follow any later change made to it by
    // the caller.
    this.objectNames = objectNames;
    this.clustered = clustered;
  }

  /**
   * @return - list of MBeans to fetch
   */
  public List<String> getObjectNames() {
    return this.objectNames;
  }

  /**
   * @return - whether the fetch should be cluster-wide or not.
   */
  public boolean isClustered() {
    return this.clustered;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Both fields that equals compares feed the hash. A null objectNames makes hashCode and equals
    // throw.
    result = prime * result + Boolean.hashCode(this.clustered);
    result = prime * result + this.objectNames.hashCode();
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    JmxFetchRequest other = (JmxFetchRequest) obj;

    return this.clustered == other.clustered
        && this.objectNames.equals(other.objectNames);
  }

  @Override
  public String toString() {
    return "JMXFetchRequest [objectNames=" + this.objectNames
           + ", clustered=" + this.clustered + "]";
  }

}
