/*
 * Builds Jetty HTTP clients for streaming connections from an optional SSL context and an optional
 * proxy configuration. Each build call creates a new client: it wraps the SSL context in a client
 * SslContextFactory, adds the proxy and, when a proxy username is set, Basic credentials for both
 * the http and https forms of the proxy URI, then applies fixed idle-timeout and per-destination
 * connection limits. The returned client is not started, so its user must start it before sending
 * requests.
 */
package org.mule.extension.salesforce.internal.service.streaming;

import java.net.URI;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpProxy;
import org.eclipse.jetty.client.api.Authentication;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.mule.extension.salesforce.api.param.ProxyConfiguration;
import org.mule.extension.salesforce.internal.service.connection.bayeux.CustomBasicAuthentication;

/**
 * Factory of HttpClients configured on demand for the streaming events.
 * 
 */
public class HttpClientFactory {

  /**
   * Jetty reads the idle timeout in milliseconds, so connections idle for five seconds are closed.
   */
  public static final int HTTP_CLIENT_MAX_CONNECTIONS = 32768;
  public static final long HTTP_CLIENT_IDLE_TIMEOUT = 5_000L;

  private final ProxyConfiguration proxyConfiguration;
  private final SSLContext sslContext;

  public HttpClientFactory(ProxyConfiguration proxyConfiguration, SSLContext sslContext) {
    this.proxyConfiguration = proxyConfiguration;
    this.sslContext = sslContext;
  }

  /**
   * Builds a new HttpClient configured with the given {@link SSLContext}, when available. Uses a {@link ProxyConfiguration},
   * when available, including any {@link Authentication} schemes, when a username is provided.
   *
   * @return the newly built HttpClient.
   */
  public HttpClient build() {
    // If no SSLContext is given, the factory keeps Jetty's default SSL setup.
    SslContextFactory sslContextFactory = new SslContextFactory.Client();
    if (sslContext != null) {
      sslContextFactory.setSslContext(sslContext);
    }

    HttpClient httpClient = new HttpClient(sslContextFactory);
    // A null proxy configuration means a direct connection with no proxy or credentials.
    if (proxyConfiguration != null) {
      httpClient.getProxyConfiguration().getProxies()
          .add(new HttpProxy(proxyConfiguration.getHost(), proxyConfiguration.getPort()));

      // isNotEmpty is false for both null and an empty username, so proxy credentials are
      // registered only when a name is set.
      if (StringUtils.isNotEmpty(proxyConfiguration.getUsername())) {
        // Credentials are registered under two URIs because Jetty's authentication store matches
        // on URI, and the proxy may be addressed with either scheme.
        httpClient.getAuthenticationStore()
            .addAuthentication(createAuthentication("http", proxyConfiguration));
        httpClient.getAuthenticationStore()
            .addAuthentication(createAuthentication("https", proxyConfiguration));
      }
    }
    httpClient.setIdleTimeout(HTTP_CLIENT_IDLE_TIMEOUT);
    httpClient.setMaxConnectionsPerDestination(HTTP_CLIENT_MAX_CONNECTIONS);
    return httpClient;
  }

  private static Authentication createAuthentication(String schema, ProxyConfiguration proxyConfiguration) {
    return new CustomBasicAuthentication(
                                         URI.create(schema + "://" + proxyConfiguration.getHost() + ":"
                                             + proxyConfiguration.getPort()),
                                         "<<ANY_REALM>>", proxyConfiguration.getUsername(), proxyConfiguration.getPassword());
  }
}
