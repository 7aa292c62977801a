package org.mule.runtime.http.api.tcp;

/** Stand-in for the host's client socket settings. */
public class TcpClientSocketProperties {

  private int connectionTimeout = 30000;
  private int clientTimeout;

  public int getClientTimeout() {
    return clientTimeout;
  }

  public static Builder builder() {
    return new Builder();
  }

  public int getConnectionTimeout() {
    return connectionTimeout;
  }

  /** Builds {@link TcpClientSocketProperties}. */
  public static class Builder {

    private final TcpClientSocketProperties properties = new TcpClientSocketProperties();

    public Builder connectionTimeout(int connectionTimeout) {
      properties.connectionTimeout = connectionTimeout;
      return this;
    }

    public Builder clientTimeout(int clientTimeout) {
      properties.clientTimeout = clientTimeout;
      return this;
    }

    public TcpClientSocketProperties build() {
      return properties;
    }
  }
}
