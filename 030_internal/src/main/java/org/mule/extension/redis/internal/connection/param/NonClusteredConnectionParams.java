package org.mule.extension.redis.internal.connection.param;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Password;
import org.mule.runtime.extension.api.annotation.param.display.Placement;

/**
 * Connection parameters of the nonclustered provider: one Redis server.
 */
public class NonClusteredConnectionParams {

  /**
   * The host of the Redis server.
   */
  @Parameter
  @Optional(defaultValue = "localhost")
  @Placement(order = 1)
  private String host;

  /**
   * The port the Redis server listens on.
   */
  @Parameter
  @Optional(defaultValue = "6379")
  @Placement(order = 2)
  private int port;

  /**
   * The connection timeout, in milliseconds.
   */
  @Parameter
  @Optional(defaultValue = "2000")
  @Placement(order = 3)
  private int connectionTimeout;

  /**
   * The password used to authenticate.
   */
  @Parameter
  @Optional
  @Password
  @Placement(order = 4)
  private String password;

  /**
   * Time-To-Live, in seconds, for data to be expired.
   */
  @Parameter
  @Optional
  @Placement(order = 5)
  private Integer entryTTL;

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  public int getConnectionTimeout() {
    return connectionTimeout;
  }

  public String getPassword() {
    return password;
  }

  public Integer getEntryTTL() {
    return entryTTL;
  }
}
