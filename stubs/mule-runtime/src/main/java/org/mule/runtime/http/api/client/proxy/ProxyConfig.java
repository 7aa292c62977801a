package org.mule.runtime.http.api.client.proxy;

/** Stand-in for the host's HTTP proxy settings. */
public class ProxyConfig {

  private String host;
  private int port;
  private String username;
  private String password;
  private String nonProxyHosts;

  public static Builder builder() {
    return new Builder();
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }

  public String getNonProxyHosts() {
    return nonProxyHosts;
  }

  /** Builds a {@link ProxyConfig}. */
  public static class Builder {

    private final ProxyConfig config = new ProxyConfig();

    public Builder host(String host) {
      config.host = host;
      return this;
    }

    public Builder port(int port) {
      config.port = port;
      return this;
    }

    public Builder username(String username) {
      config.username = username;
      return this;
    }

    public Builder password(String password) {
      config.password = password;
      return this;
    }

    public Builder nonProxyHosts(String nonProxyHosts) {
      config.nonProxyHosts = nonProxyHosts;
      return this;
    }

    public ProxyConfig build() {
      return config;
    }
  }
}
