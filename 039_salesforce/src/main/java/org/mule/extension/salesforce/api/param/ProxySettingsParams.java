package org.mule.extension.salesforce.api.param;

import static java.util.Optional.ofNullable;
import static java.util.function.Predicate.isEqual;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Password;
import org.mule.runtime.extension.api.annotation.param.display.Placement;

public class ProxySettingsParams {

  /**
   * If a proxy is present between your salesforce server and your mule instance, this allows you to configure the host.
   */
  @Parameter
  @Optional
  @DisplayName("Host")
  @Placement(order = 1)
  private String proxyHost;

  /**
   * If a proxy is present between your salesforce server and your mule instance, this allows you to configure the port.
   */
  @Parameter
  @Optional
  @DisplayName("Port")
  @Placement(order = 2)
  private Integer proxyPort;

  /**
   * If a proxy is present between your salesforce server and your mule instance, this allows you to configure the username.
   */
  @Parameter
  @Optional
  @DisplayName("Username")
  @Placement(order = 3)
  private String proxyUsername;

  /**
   * If a proxy is present between your salesforce server and your mule instance, this allows you to configure the password.
   */
  @Parameter
  @Optional
  @DisplayName("Password")
  @Placement(order = 4)
  @Password
  private String proxyPassword;

  /**
   * A null or empty host falls back to the https.proxyHost system property. Returns null if that
   * property is also unset.
   */
  public String getProxyHost() {
    return getOrFetchSystemProperty(proxyHost, "https.proxyHost");
  }

  public void setProxyHost(String proxyHost) {
    this.proxyHost = proxyHost;
  }

  /**
   * Falls back to https.proxyPort. For example, a null field and a property of "8080" give 8080. A
   * non-numeric property makes Integer.valueOf throw NumberFormatException.
   */
  public Integer getProxyPort() {
    return ofNullable(getOrFetchSystemProperty(proxyPort, "https.proxyPort")).map(Integer::valueOf).orElse(null);
  }

  public void setProxyPort(Integer proxyPort) {
    this.proxyPort = proxyPort;
  }

  public String getProxyUsername() {
    return getOrFetchSystemProperty(proxyUsername, "https.proxyUser");
  }

  public void setProxyUsername(String proxyUsername) {
    this.proxyUsername = proxyUsername;
  }

  /**
   * Unlike the host, port and username getters, this one has no system property fallback.
   */
  public String getProxyPassword() {
    return proxyPassword;
  }

  public void setProxyPassword(String proxyPassword) {
    this.proxyPassword = proxyPassword;
  }

  // Uses the configured value unless it is null or empty, otherwise falls back to the given system property
  private String getOrFetchSystemProperty(Object value, String systemPropertyKey) {
    // orElse takes an already computed argument, so the system property is read even when the
    // configured value is used.
    return ofNullable(value)
        .map(Object::toString)
        .filter(isEqual("").negate())
        .orElse(System.getProperty(systemPropertyKey, null));
  }

}
