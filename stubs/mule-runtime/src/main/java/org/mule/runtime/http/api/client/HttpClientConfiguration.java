package org.mule.runtime.http.api.client;

/** Stand-in for the host's HTTP client settings. */
public class HttpClientConfiguration {

  private final String name;

  private HttpClientConfiguration(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /** Builds a {@link HttpClientConfiguration}. */
  public static class Builder {

    private String name;

    public Builder setName(String name) {
      this.name = name;
      return this;
    }

    private org.mule.runtime.http.api.client.proxy.ProxyConfig proxyConfig;
    private org.mule.runtime.api.tls.TlsContextFactory tlsContextFactory;
    private org.mule.runtime.http.api.tcp.TcpClientSocketProperties clientSocketProperties;

    public Builder setProxyConfig(org.mule.runtime.http.api.client.proxy.ProxyConfig proxyConfig) {
      this.proxyConfig = proxyConfig;
      return this;
    }

    public Builder setTlsContextFactory(org.mule.runtime.api.tls.TlsContextFactory tlsContextFactory) {
      this.tlsContextFactory = tlsContextFactory;
      return this;
    }

    public Builder setClientSocketProperties(org.mule.runtime.http.api.tcp.TcpClientSocketProperties properties) {
      this.clientSocketProperties = properties;
      return this;
    }

    /**
     * Keeps only the name; unlike the host's builder, this one drops the proxy, TLS and socket
     * settings it was given.
     */
    public HttpClientConfiguration build() {
      return new HttpClientConfiguration(name);
    }
  }
}
