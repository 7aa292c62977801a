/*
 * Holds the listener's start delay and poll interval as two numbers in one shared time unit, and
 * gives both back in milliseconds.
 */
package org.mule.extension.sqs.internal.source.params;

import java.util.concurrent.TimeUnit;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * When the receive messages source starts polling and how long it pauses between polls.
 */
public class PollingParameters {

  @Parameter
  @Optional(defaultValue = "0")
  @Summary("Time to wait before the first poll.")
  private long startDelay;

  @Parameter
  @Optional(defaultValue = "1000")
  @Summary("Time to wait between polls.")
  private long frequency;

  @Parameter
  @Optional(defaultValue = "MILLISECONDS")
  @Summary("Time unit of the start delay and the frequency.")
  private TimeUnit timeUnit;

  public long getStartDelayInMillis() {
    // TimeUnit.toMillis saturates rather than overflowing, so a huge count of DAYS gives
    // Long.MAX_VALUE; a start delay of 5 in SECONDS gives 5000.
    return timeUnit.toMillis(startDelay);
  }

  public long getFrequencyInMillis() {
    // With the defaults, 1000 in MILLISECONDS, this returns 1000; 2 in MINUTES gives 120000.
    return timeUnit.toMillis(frequency);
  }
}
