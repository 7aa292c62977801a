/*
 * Holds the user's daily API call threshold for the daily-api-limit-config element, defaulting to
 * 10000. It is the DailyAPILimitProfile variant that carries a threshold, alongside the empty
 * DisableDailyAPIProfile marker.
 */
package org.mule.extension.veevavault.internal.param;

import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;

/**
 * Accepts user configuration for Daily API limit
 */
@Alias("daily-api-limit-config")
public class DailyAPILimitConfig implements DailyAPILimitProfile {


  /**
   * Accepts API Limit from user. Default = 10000
   */
  @Parameter
  @Optional(defaultValue = "10000")
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @DisplayName("API Limit Threshold")
  private int apiLimit;

  /**
   * Returns the configured value as is, since nothing here checks its range.
   */
  public int getApiLimit() {
    return apiLimit;
  }
}
