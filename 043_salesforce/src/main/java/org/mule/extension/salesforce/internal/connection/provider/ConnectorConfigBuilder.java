/*
 * Collects connection settings through chainable setters and turns them into a Salesforce
 * ConnectorConfig in build. The creation strategy decides which config class is made: a plain
 * ConnectorConfig by default, or a mutual-authentication config tied to an SSL context once a
 * non-null context is supplied. build copies only the values that were set and configures an
 * optional HTTP proxy. It also attaches a handler that logs every request and response at debug
 * level. Each call to build creates a new config from the builder's current state.
 */
package org.mule.extension.salesforce.internal.connection.provider;

import com.sforce.ws.ConnectorConfig;
import com.sforce.ws.MessageHandler;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.function.Function;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang.StringUtils;
import org.mule.extension.salesforce.api.param.ProxyConfiguration;
import org.mule.extension.salesforce.internal.connection.provider.mutualauthentication.ClientSSLTransportFactory;
import org.mule.extension.salesforce.internal.connection.provider.mutualauthentication.MutualAuthenticationConnectorConfig;
import org.mule.extension.salesforce.internal.service.connection.ProxyAuthenticator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used for building any connection map needed by any connection provider
 */
public class ConnectorConfigBuilder {

  private static final Logger logger = LoggerFactory.getLogger(ConnectorConfigBuilder.class);
  private static final Function<SSLContext, ConnectorConfig> DefaultStrategy = context -> new ConnectorConfig();
  /**
   * The same SSL context is passed to the config's constructor and set as its SSL context. It is
   * then used, together with the config itself, to build the transport factory.
   */
  private static final Function<SSLContext, ConnectorConfig> MutualTlsStrategy = context -> {
    final ConnectorConfig result = new MutualAuthenticationConnectorConfig(context);
    result.setSslContext(context);
    result.setTransportFactory(new ClientSSLTransportFactory(context, result));

    return result;
  };
  private String endpoint;
  private Function<SSLContext, ConnectorConfig> creationStrategy = DefaultStrategy;
  private SSLContext sslContext;
  /**
   * Options are boxed so that null means not set; build then leaves ConnectorConfig's own default
   * in place instead of overwriting it.
   */
  private Boolean manualLogin;
  private Boolean compression;
  private Integer connectionTimeout;
  private Integer readTimeout;
  private ProxyConfiguration proxyConfiguration;
  private String sessionId;
  private String username;
  private String password;
  private String authEndpoint;

  public ConnectorConfigBuilder(String endpoint) {
    this.endpoint = endpoint;
  }

  public ConnectorConfigBuilder() {}

  public ConnectorConfigBuilder withSSLContext(SSLContext sslContext) {
    // A null context is ignored and leaves the current strategy unchanged, so it does not undo an
    // earlier context; withoutSSLContext is the way back to the default strategy.
    if (sslContext != null) {
      this.creationStrategy = MutualTlsStrategy;
      this.sslContext = sslContext;
    }

    return this;
  }

  public ConnectorConfigBuilder withEndpoint(String endpoint) {
    this.endpoint = endpoint;
    return this;
  }

  public ConnectorConfigBuilder withoutSSLContext() {
    this.creationStrategy = DefaultStrategy;
    this.sslContext = null;
    return this;
  }

  public ConnectorConfigBuilder withUsername(String username) {
    this.username = username;
    return this;
  }

  public ConnectorConfigBuilder withPassword(String password) {
    this.password = password;
    return this;
  }

  public ConnectorConfigBuilder withAuthEndpoint(String authEndpoint) {
    this.authEndpoint = authEndpoint;
    return this;
  }

  public ConnectorConfigBuilder withoutManualLogin() {
    this.manualLogin = false;
    return this;
  }

  public ConnectorConfigBuilder withManualLogin() {
    this.manualLogin = true;
    return this;
  }

  public ConnectorConfigBuilder withoutCompression() {
    this.compression = false;
    return this;
  }

  public ConnectorConfigBuilder withCompression() {
    this.compression = true;
    return this;
  }

  public ConnectorConfigBuilder withConnectionTimeout(Integer connectionTimeout) {
    this.connectionTimeout = connectionTimeout;
    return this;
  }

  public ConnectorConfigBuilder withReadTimeout(Integer readTimeout) {
    this.readTimeout = readTimeout;
    return this;
  }

  public ConnectorConfigBuilder withProxyConfiguration(ProxyConfiguration proxyConfiguration) {
    this.proxyConfiguration = proxyConfiguration;
    return this;
  }

  public ConnectorConfigBuilder withSessionId(String sessionId) {
    this.sessionId = sessionId;
    return this;
  }

  public ConnectorConfig build() {
    // The default strategy ignores its argument, which stays null unless withSSLContext received a
    // non-null context.
    final ConnectorConfig result = this.creationStrategy.apply(this.sslContext);
    // The endpoint is set unconditionally, so a builder made with the no-argument constructor and
    // never given an endpoint passes null here.
    result.setServiceEndpoint(this.endpoint);
    Optional.ofNullable(this.sessionId).ifPresent(result::setSessionId);
    Optional.ofNullable(this.manualLogin).ifPresent(result::setManualLogin);
    Optional.ofNullable(this.compression).ifPresent(result::setCompression);
    Optional.ofNullable(this.connectionTimeout).ifPresent(result::setConnectionTimeout);
    Optional.ofNullable(this.readTimeout).ifPresent(result::setReadTimeout);
    Optional.ofNullable(this.username).ifPresent(result::setUsername);
    Optional.ofNullable(this.password).ifPresent(result::setPassword);
    Optional.ofNullable(this.authEndpoint).ifPresent(result::setAuthEndpoint);

    if (this.proxyConfiguration != null) {
      // Credentials are used only when both the proxy username and password are non-empty; with
      // just one of them, the proxy is configured without authentication.
      if (StringUtils.isNotEmpty(this.proxyConfiguration.getUsername())
          && StringUtils.isNotEmpty(this.proxyConfiguration.getPassword())) {
        // Authenticator.setDefault replaces the JVM-wide default authenticator, so it affects
        // every connection in the process, and the most recent build with proxy credentials wins.
        Authenticator.setDefault(new ProxyAuthenticator(proxyConfiguration));

        result.setProxy(new Proxy(Proxy.Type.HTTP,
                                  new InetSocketAddress(this.proxyConfiguration.getHost(), proxyConfiguration.getPort())));
      } else {
        result.setProxy(this.proxyConfiguration.getHost(), this.proxyConfiguration.getPort());
      }
    }
    // A fresh handler is added to each built config. It decodes request and response bodies as
    // UTF-8 and logs them in full when debug logging is enabled.
    result.addMessageHandler(new MessageHandler() {

      @Override
      public void handleRequest(URL endpoint, byte[] request) {
        logger.debug(String.format("Sending request to %s", endpoint.toString()));
        logger.debug(new String(request, StandardCharsets.UTF_8));
      }

      @Override
      public void handleResponse(URL endpoint, byte[] response) {
        logger.debug(String.format("Receiving response from %s", endpoint.toString()));
        logger.debug(new String(response, StandardCharsets.UTF_8));
      }
    });

    return result;
  }

}
