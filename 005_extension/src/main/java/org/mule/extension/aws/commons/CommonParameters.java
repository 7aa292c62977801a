/*
 * Holds the proxy and timeout settings shared by AWS connector configurations and copies each
 * value into a ClientBuilder as it is set. The constructor asks the subclass to create that
 * builder through setClientBuilder, so the setters can write through to it. Callers read the
 * collected settings back through getClientBuilder.
 */
package org.mule.extension.aws.commons;

import com.amazonaws.AmazonWebServiceClient;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;

public abstract class CommonParameters<T extends AmazonWebServiceClient> {


  /**
   * Proxy settings appear together on the Proxy tab in orders 1 to 6; all are optional and stay
   * null when not configured.
   */
  @Parameter
  @Optional
  @DisplayName("Host")
  @Placement(tab = "Proxy", order = 1)
  private String proxyHost;

  @Parameter
  @Optional
  @Placement(tab = "Proxy", order = 2)
  @DisplayName("Port")
  private Integer proxyPort;

  @Parameter
  @Optional
  @Placement(tab = "Proxy", order = 3)
  @DisplayName("Username")
  private String proxyUsername;

  @Parameter
  @Optional
  @Placement(tab = "Proxy", order = 4)
  @DisplayName("Password")
  private String proxyPassword;

  @Parameter
  @Optional
  @Placement(tab = "Proxy", order = 5)
  @DisplayName("Domain")
  private String proxyDomain;

  @Parameter
  @Optional
  @Placement(tab = "Proxy", order = 6)
  @DisplayName("Workstation")
  private String proxyWorkstation;

  /**
   * Both timeouts default to 50000 when omitted; they take Advanced tab orders 1 and 3, leaving 2
   * and 4 for the S3 connection limit and storage URL.
   */
  @Parameter
  @Optional(defaultValue = "50000")
  @Placement(tab = "Advanced", order = 1)
  @DisplayName("Connection Timeout")
  private Integer connectionTimeout;

  @Parameter
  @Optional(defaultValue = "50000")
  @Placement(tab = "Advanced", order = 3)
  @DisplayName("Socket Timeout")
  private Integer socketTimeout;

  /**
   * Assigned by the subclass during construction; every setter below writes through to it, so it
   * must be non-null before any setter runs.
   */
  protected ClientBuilder clientBuilder;

  public String getProxyUsername() {
    return proxyUsername;
  }

  public void setProxyUsername(String proxyUsername) {
    this.proxyUsername = proxyUsername;
    // Stores the value, then forwards it so the builder uses the same proxy user; the other
    // setters follow this store-then-forward pattern.
    clientBuilder.setProxyUsername(proxyUsername);
  }

  public Integer getProxyPort() {
    return proxyPort;
  }

  public void setProxyPort(Integer proxyPort) {
    this.proxyPort = proxyPort;
    clientBuilder.setProxyPort(proxyPort);
  }

  public String getProxyPassword() {
    return proxyPassword;
  }

  public void setProxyPassword(String proxyPassword) {
    this.proxyPassword = proxyPassword;
    clientBuilder.setProxyPassword(proxyPassword);
  }

  public String getProxyHost() {
    return proxyHost;
  }

  public void setProxyHost(String proxyHost) {
    this.proxyHost = proxyHost;
    clientBuilder.setProxyHost(proxyHost);
  }

  public Integer getSocketTimeout() {
    return socketTimeout;
  }

  public void setSocketTimeout(Integer socketTimeout) {
    this.socketTimeout = socketTimeout;
    clientBuilder.setSocketTimeout(socketTimeout);
  }

  public Integer getConnectionTimeout() {
    return connectionTimeout;
  }

  public void setConnectionTimeout(Integer connectionTimeout) {
    this.connectionTimeout = connectionTimeout;
    clientBuilder.setConnectionTimeout(connectionTimeout);
  }

  public String getProxyDomain() {
    return proxyDomain;
  }

  public void setProxyDomain(String proxyDomain) {
    this.proxyDomain = proxyDomain;
    clientBuilder.setProxyDomain(proxyDomain);
  }

  public String getProxyWorkstation() {
    return proxyWorkstation;
  }

  public void setProxyWorkstation(String proxyWorkstation) {
    this.proxyWorkstation = proxyWorkstation;
    clientBuilder.setProxyWorkstation(proxyWorkstation);
  }

  /**
   * The base implementation reports no configured region; subclasses may override it.
   */
  protected String getConfigRegion() {
    return null;
  }

  protected abstract String getDefaultRegion();

  protected abstract void setClientBuilder();

  public ClientBuilder getClientBuilder(){
    return this.clientBuilder;
  }

  /**
   * Runs the subclass hook before any subclass field initializer, so setClientBuilder must not
   * rely on the subclass's own fields and should only assign clientBuilder.
   */
  public CommonParameters () {
    setClientBuilder();
  }
}
