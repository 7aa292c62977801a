package org.mule.extension.redis.internal.connection.param;

import java.util.concurrent.TimeUnit;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Password;
import org.mule.runtime.extension.api.annotation.param.display.Placement;

/**
 * Connection parameters of the sentinel provider: the sentinels to ask, the master they watch and
 * the credentials of each side.
 */
public class SentinelConnectionParams {

  /**
   * The name of the master the sentinels monitor.
   */
  @Parameter
  @Placement(order = 1)
  private String masterName;

  /**
   * Comma-separated sentinel hosts, e.g. "host1:26379,host2:26380"; the port defaults to 26379.
   */
  @Parameter
  @Placement(order = 2)
  private String sentinelsHosts;

  /**
   * The database index selected on the master.
   */
  @Parameter
  @Optional(defaultValue = "0")
  @Placement(order = 3)
  private int index;

  /**
   * ACL username on the master; empty for password-only authentication.
   */
  @Parameter
  @Optional
  @Placement(order = 4)
  private String username;

  @Parameter
  @Optional
  @Password
  @Placement(order = 5)
  private String password;

  /**
   * ACL username on the sentinels.
   */
  @Parameter
  @Optional
  @Placement(order = 6)
  private String sentinelUsername;

  @Parameter
  @Optional
  @Password
  @Placement(order = 7)
  private String sentinelPassword;

  /**
   * Connection timeout towards the master, in connectionTimeUnit.
   */
  @Parameter
  @Optional(defaultValue = "2000")
  @Placement(order = 8)
  private int connectionTimeout;

  /**
   * Socket (read) timeout towards the master, in connectionTimeUnit.
   */
  @Parameter
  @Optional(defaultValue = "2000")
  @Placement(order = 9)
  private int socketTimeout;

  @Parameter
  @Optional(defaultValue = "MILLISECONDS")
  @Placement(order = 10)
  private TimeUnit connectionTimeUnit;

  /**
   * Connection and socket timeout towards the sentinels, in sentinelConnectionTimeUnit.
   */
  @Parameter
  @Optional(defaultValue = "2000")
  @Placement(order = 11)
  private int sentinelConnectionTimeout;

  @Parameter
  @Optional(defaultValue = "MILLISECONDS")
  @Placement(order = 12)
  private TimeUnit sentinelConnectionTimeUnit;

  /**
   * Time-To-Live, in seconds, for data to be expired.
   */
  @Parameter
  @Optional
  @Placement(order = 13)
  private Integer entryTTL;

  public String getMasterName() {
    return masterName;
  }

  public String getSentinelsHosts() {
    return sentinelsHosts;
  }

  public int getIndex() {
    return index;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }

  public String getSentinelUsername() {
    return sentinelUsername;
  }

  public String getSentinelPassword() {
    return sentinelPassword;
  }

  public int getConnectionTimeout() {
    return connectionTimeout;
  }

  public int getConnectionTimeoutMillis() {
    return (int) connectionTimeUnit.toMillis(connectionTimeout);
  }

  public int getSocketTimeoutMillis() {
    return (int) connectionTimeUnit.toMillis(socketTimeout);
  }

  public int getSentinelConnectionTimeout() {
    return sentinelConnectionTimeout;
  }

  public TimeUnit getSentinelConnectionTimeUnit() {
    return sentinelConnectionTimeUnit;
  }

  public Integer getEntryTTL() {
    return entryTTL;
  }
}
