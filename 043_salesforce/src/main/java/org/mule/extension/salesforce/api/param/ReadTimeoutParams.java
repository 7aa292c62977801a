/*
 * Holds a read timeout and its unit, set either by the runtime from the Advanced-tab parameters or
 * by the two-argument constructor.
 */
package org.mule.extension.salesforce.api.param;

import java.util.concurrent.TimeUnit;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Placement;

/**
 * How long a request waits for Salesforce's response; 0 waits forever.
 */
public class ReadTimeoutParams {

  @Parameter
  @Optional(defaultValue = "0")
  @Placement(tab = "Advanced")
  private long readTimeout;

  /**
   * The initializer supplies SECONDS when the no-argument constructor is used. The two-argument
   * constructor keeps whatever unit it is given, null included.
   */
  @Parameter
  @Optional(defaultValue = "SECONDS")
  @Placement(tab = "Advanced")
  private TimeUnit readTimeoutUnit = TimeUnit.SECONDS;

  public ReadTimeoutParams() {}

  public ReadTimeoutParams(long readTimeout, TimeUnit readTimeoutUnit) {
    this.readTimeout = readTimeout;
    this.readTimeoutUnit = readTimeoutUnit;
  }

  public long getReadTimeout() {
    return readTimeout;
  }

  public TimeUnit getReadTimeoutUnit() {
    return readTimeoutUnit;
  }
}
