package org.mule.extension.redis.internal.connection.param;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Placement;

/**
 * Pooling parameters, copied one to one into the Jedis pool configuration by PoolConverter.
 */
public class PoolConfigParams {

  /**
   * The most connections the pool holds, idle or in use; negative for no limit.
   */
  @Parameter
  @Optional(defaultValue = "8")
  @Placement(order = 1)
  private int maxTotal;

  /**
   * The most idle connections kept.
   */
  @Parameter
  @Optional(defaultValue = "8")
  @Placement(order = 2)
  private int maxIdle;

  /**
   * The fewest idle connections kept.
   */
  @Parameter
  @Optional(defaultValue = "0")
  @Placement(order = 3)
  private int minIdle;

  /**
   * Whether idle connections are handed out last-in first-out.
   */
  @Parameter
  @Optional(defaultValue = "true")
  @Placement(order = 4)
  private boolean lifo;

  /**
   * Whether waiting threads are served in arrival order.
   */
  @Parameter
  @Optional(defaultValue = "false")
  @Placement(order = 5)
  private boolean fairness;

  /**
   * How long a borrow waits when the pool is exhausted; negative waits forever.
   */
  @Parameter
  @Optional(defaultValue = "-1")
  @Placement(order = 6)
  private long maxWaitMillis;

  /**
   * How long a connection may sit idle before the evictor may drop it.
   */
  @Parameter
  @Optional(defaultValue = "60000")
  @Placement(order = 7)
  private long minEvictableIdleTimeMillis;

  /**
   * Like minEvictableIdleTimeMillis, but keeps minIdle connections.
   */
  @Parameter
  @Optional(defaultValue = "-1")
  @Placement(order = 8)
  private long softMinEvictableIdleTimeMillis;

  /**
   * Connections examined per evictor run; negative means a fraction of the idle ones.
   */
  @Parameter
  @Optional(defaultValue = "-1")
  @Placement(order = 9)
  private int numTestsPerEvictionRun;

  /**
   * Validate each connection when it is created.
   */
  @Parameter
  @Optional(defaultValue = "false")
  @Placement(order = 10)
  private boolean testOnCreate;

  /**
   * Validate each connection when it is borrowed.
   */
  @Parameter
  @Optional(defaultValue = "false")
  @Placement(order = 11)
  private boolean testOnBorrow;

  /**
   * Validate each connection when it is returned.
   */
  @Parameter
  @Optional(defaultValue = "false")
  @Placement(order = 12)
  private boolean testOnReturn;

  /**
   * Let the evictor validate idle connections.
   */
  @Parameter
  @Optional(defaultValue = "true")
  @Placement(order = 13)
  private boolean testWhileIdle;

  /**
   * Pause between evictor runs; negative disables the evictor.
   */
  @Parameter
  @Optional(defaultValue = "30000")
  @Placement(order = 14)
  private long timeBetweenEvictionRunsMillis;

  /**
   * Whether a borrow waits, rather than fails, when the pool is exhausted.
   */
  @Parameter
  @Optional(defaultValue = "true")
  @Placement(order = 15)
  private boolean blockWhenExhausted;

  /**
   * Whether the pool is registered with JMX.
   */
  @Parameter
  @Optional(defaultValue = "true")
  @Placement(order = 16)
  private boolean jmxEnabled;

  /**
   * The JMX name base of the pool.
   */
  @Parameter
  @Optional
  @Placement(order = 17)
  private String jmxNameBase;

  /**
   * The JMX name prefix of the pool.
   */
  @Parameter
  @Optional(defaultValue = "pool")
  @Placement(order = 18)
  private String jmxNamePrefix;

  public int getMaxTotal() {
    return maxTotal;
  }

  public int getMaxIdle() {
    return maxIdle;
  }

  public int getMinIdle() {
    return minIdle;
  }

  public boolean getLifo() {
    return lifo;
  }

  public boolean getFairness() {
    return fairness;
  }

  public long getMaxWaitMillis() {
    return maxWaitMillis;
  }

  public long getMinEvictableIdleTimeMillis() {
    return minEvictableIdleTimeMillis;
  }

  public long getSoftMinEvictableIdleTimeMillis() {
    return softMinEvictableIdleTimeMillis;
  }

  public int getNumTestsPerEvictionRun() {
    return numTestsPerEvictionRun;
  }

  public boolean getTestOnCreate() {
    return testOnCreate;
  }

  public boolean getTestOnBorrow() {
    return testOnBorrow;
  }

  public boolean getTestOnReturn() {
    return testOnReturn;
  }

  public boolean getTestWhileIdle() {
    return testWhileIdle;
  }

  public long getTimeBetweenEvictionRunsMillis() {
    return timeBetweenEvictionRunsMillis;
  }

  public boolean getBlockWhenExhausted() {
    return blockWhenExhausted;
  }

  public boolean getJmxEnabled() {
    return jmxEnabled;
  }

  public String getJmxNameBase() {
    return jmxNameBase;
  }

  public String getJmxNamePrefix() {
    return jmxNamePrefix;
  }
}
