package org.mule.extension.veevavault.internal.param;

import java.util.concurrent.TimeUnit;

import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;

/**
 * Accepts API Limit user configuration for Burst APIs
 */
@Alias("burst-api-limit-config")
public class BurstAPILimitConfig implements BurstAPILimitProfile {

  /**
   * Accepts API Limit from user. Default = 200
   */
  @Parameter
  @Optional(defaultValue = "200")
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @DisplayName("API Limit Threshold")
  private int apiLimit;

  /**
   * wait time, in the unit given by maxWaitUnit. Default = 5
   */
  @Parameter
  @Optional(defaultValue = "5")
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @DisplayName("Wait Time")
  private int waitTime;

  /**
   * Accepts max wait time unit. Default = MINUTES
   */
  @Parameter
  @Optional(defaultValue = "MINUTES")
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @DisplayName("Time Unit")
  private TimeUnit maxWaitUnit;


  /**
   * Calls allowed before the burst limit policy applies; default 200. No range check is made here,
   * so zero or negative values pass through unchanged.
   */
  public int getApiLimit() {
    return apiLimit;
  }

  /**
   * Read together with getMaxWaitUnit. The defaults of 5 and MINUTES give a wait of 300 seconds.
   */
  public int getWaitTime() {
    return waitTime;
  }

  public TimeUnit getMaxWaitUnit() {
    return maxWaitUnit;
  }
}
