/*
 * Groups the optional socket settings. The boxed sizes and timeout stay null when not given, while
 * keepAlive defaults to false.
 */
package com.calralia.extensions.amqp.api.config;

import java.util.concurrent.TimeUnit;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;

/**
 * Socket options applied to the connection to the broker.
 */
public class SocketConfiguration {

  @Parameter
  @Optional(defaultValue = "false")
  private boolean keepAlive;

  @Parameter
  @Optional
  private Integer receiveBufferSize;

  @Parameter
  @Optional
  private Integer sendBufferSize;

  /**
   * A bare number read together with soTimeoutTimeUnit. For example, 5 with SECONDS means 5000 ms;
   * the unit defaults to MILLISECONDS.
   */
  @Parameter
  @Optional
  private Long soTimeout;

  @Parameter
  @Optional(defaultValue = "MILLISECONDS")
  private TimeUnit soTimeoutTimeUnit;

  public boolean isKeepAlive() {
    return keepAlive;
  }

  public Integer getReceiveBufferSize() {
    return receiveBufferSize;
  }

  public Integer getSendBufferSize() {
    return sendBufferSize;
  }

  public Long getSoTimeout() {
    return soTimeout;
  }

  public TimeUnit getSoTimeoutTimeUnit() {
    return soTimeoutTimeUnit;
  }
}
