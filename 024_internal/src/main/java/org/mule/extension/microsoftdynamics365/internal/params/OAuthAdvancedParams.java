/*
 * Holds advanced settings that the Mule SDK fills from these annotated fields and shows in order 1
 * to 3 on the Advanced tab; callers only read them through the getters, as no setters exist.
 */
package org.mule.extension.microsoftdynamics365.internal.params;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * Timeouts of the HTTP requests and the Web API version.
 */
public class OAuthAdvancedParams {

  /**
   * When unset, the text default "0" converts to int 0; no range check here rejects negative
   * values.
   */
  @Parameter
  @Optional(defaultValue = "0")
  @Placement(tab = "Advanced", order = 1)
  @Summary("Connection timeout in milliseconds, 0 for none")
  private int connectionTimeout;

  @Parameter
  @Optional(defaultValue = "0")
  @Placement(tab = "Advanced", order = 2)
  @Summary("Read timeout in milliseconds, 0 for none")
  private int readTimeout;

  /**
   * Kept as text, so the default 9.2 reaches callers unchanged, without numeric conversion.
   */
  @Parameter
  @Optional(defaultValue = "9.2")
  @Placement(tab = "Advanced", order = 3)
  @Summary("Version of the Web API")
  private String apiVersion;

  public int getConnectionTimeout() {
    return connectionTimeout;
  }

  public int getReadTimeout() {
    return readTimeout;
  }

  public String getApiVersion() {
    return apiVersion;
  }
}
