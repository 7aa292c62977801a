/*
 * Holds the settings for a clustered Redis connection as Mule parameters on the "Connection" tab:
 * the cluster hosts string, a connection timeout defaulting to 2000, and an optional entry TTL.
 * Mule fills these fields through the annotations, and the getters expose them to the code that
 * builds the connection.
 */
package org.mule.extension.redis.internal.connection.param;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Placement;

public class ClusteredConnectionParams {

  @Parameter
  @Placement(tab = "Connection", order = 1)
  private String clusterHosts;

  @Parameter
  @Optional(defaultValue = "2000")
  @Placement(tab = "Connection", order = 2)
  private int connectionTimeout;

  /**
   * Boxed as Integer so the value stays null when the optional parameter is left out, whereas
   * connectionTimeout, a primitive, falls back to its declared default of 2000.
   */
  @Parameter
  @Optional
  @Placement(tab = "Connection", order = 3)
  private Integer entryTTL;

  public String getClusterHosts() {
    return clusterHosts;
  }

  public void setClusterHosts(String clusterHosts) {
    this.clusterHosts = clusterHosts;
  }

  public int getConnectionTimeout() {
    return connectionTimeout;
  }

  public void setConnectionTimeout(int connectionTimeout) {
    this.connectionTimeout = connectionTimeout;
  }

  public Integer getEntryTTL() {
    return entryTTL;
  }

  public void setEntryTTL(Integer entryTTL) {
    this.entryTTL = entryTTL;
  }

}
