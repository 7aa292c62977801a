/*
 * Parameter group of proxy settings shown on a Proxy tab. The Mule SDK sets the fields, and
 * callers read them through the getters.
 */
package org.mule.extension.aws.commons.internal.connection.provider.parameter;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Password;
import org.mule.runtime.extension.api.annotation.param.display.Placement;

/**
 * Proxy settings of a connection; every value is optional and stays null when unset.
 */
public class ProxyParameterGroup {

  @Parameter
  @Optional
  @DisplayName("Host")
  @Placement(tab = "Proxy", order = 1)
  private String proxyHost;

  /**
   * A boxed Integer, so an unset port is null rather than 0; a caller must check for null before
   * unboxing it.
   */
  @Parameter
  @Optional
  @DisplayName("Port")
  @Placement(tab = "Proxy", order = 2)
  private Integer proxyPort;

  @Parameter
  @Optional
  @DisplayName("Username")
  @Placement(tab = "Proxy", order = 3)
  private String proxyUsername;

  @Parameter
  @Optional
  @Password
  @DisplayName("Password")
  @Placement(tab = "Proxy", order = 4)
  private String proxyPassword;

  /**
   * None of the credential fields depends on another here, so any of username, password, domain
   * and workstation may be null while the others are set.
   */
  @Parameter
  @Optional
  @DisplayName("Domain")
  @Placement(tab = "Proxy", order = 5)
  private String proxyDomain;

  @Parameter
  @Optional
  @DisplayName("Workstation")
  @Placement(tab = "Proxy", order = 6)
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
