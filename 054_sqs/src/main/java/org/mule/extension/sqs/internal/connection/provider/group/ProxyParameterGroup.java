/*
 * Groups the proxy settings on the Proxy tab, in the order given by each Placement. All six are
 * optional, and their getters return null when a setting is unset.
 */
package org.mule.extension.sqs.internal.connection.provider.group;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Password;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * Proxy through which the SQS, S3 and STS clients connect.
 */
public class ProxyParameterGroup {

  @Parameter
  @Optional
  @Placement(tab = "Proxy", order = 1)
  @Summary("Optional proxy host.")
  private String proxyHost;

  /**
   * Boxed Integer, so an unset port is null rather than zero.
   */
  @Parameter
  @Optional
  @Placement(tab = "Proxy", order = 2)
  @Summary("Optional proxy port.")
  private Integer proxyPort;

  @Parameter
  @Optional
  @Placement(tab = "Proxy", order = 3)
  @Summary("Optional proxy username.")
  private String proxyUsername;

  @Parameter
  @Optional
  @Password
  @Placement(tab = "Proxy", order = 4)
  @Summary("Optional proxy password.")
  private String proxyPassword;

  /**
   * Domain and workstation matter only for NTLM proxy authentication, so they can stay unset for
   * other proxies.
   */
  @Parameter
  @Optional
  @Placement(tab = "Proxy", order = 5)
  @DisplayName("Proxy Domain")
  @Summary("Optional proxy domain (NTLM).")
  private String proxyDomain;

  @Parameter
  @Optional
  @Placement(tab = "Proxy", order = 6)
  @DisplayName("Proxy Workstation")
  @Summary("Optional proxy workstation (NTLM).")
  private String proxyWorkstation;

  public String getProxyHost() {
    return proxyHost;
  }

  public Integer getProxyPort() {
    return proxyPort;
  }

  public String getProxyUsername() {
    return proxyUsername;
  }

  public String getProxyPassword() {
    return proxyPassword;
  }

  public String getProxyDomain() {
    return proxyDomain;
  }

  public String getProxyWorkstation() {
    return proxyWorkstation;
  }
}
