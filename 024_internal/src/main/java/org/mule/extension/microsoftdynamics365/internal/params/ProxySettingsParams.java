/*
 * Holds the optional proxy host, port and credentials, shown together on their own Proxy tab and
 * read through plain getters.
 */
package org.mule.extension.microsoftdynamics365.internal.params;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Password;
import org.mule.runtime.extension.api.annotation.param.display.Placement;

/**
 * The proxy the HTTP requests go through, if any.
 */
public class ProxySettingsParams {

  /**
   * Null when no proxy host is configured; none of these settings is required.
   */
  @Parameter
  @Optional
  @Placement(tab = "Proxy", order = 1)
  private String proxyHost;

  /**
   * A primitive int cannot be null, so an unset port reads as 0.
   */
  @Parameter
  @Optional(defaultValue = "0")
  @Placement(tab = "Proxy", order = 2)
  private int proxyPort;

  @Parameter
  @Optional
  @Placement(tab = "Proxy", order = 3)
  private String proxyUsername;

  @Parameter
  @Optional
  @Password
  @Placement(tab = "Proxy", order = 4)
  private String proxyPassword;

  public String getProxyHost() {
    return proxyHost;
  }

  public int getProxyPort() {
    return proxyPort;
  }

  public String getProxyUsername() {
    return proxyUsername;
  }

  public String getProxyPassword() {
    return proxyPassword;
  }
}
