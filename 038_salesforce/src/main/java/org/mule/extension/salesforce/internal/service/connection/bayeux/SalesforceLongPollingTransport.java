/*
 * Builds a CometD long-polling transport for Salesforce streaming that authenticates with a
 * session id. The proxy-aware factory first builds a Jetty HttpClient, with an optional HTTP proxy
 * and basic proxy credentials. It then hands that client to the second factory, which wraps it in
 * the transport and starts the client if it is not yet running. The session id is fixed at
 * construction and read by customize on every request.
 */
package org.mule.extension.salesforce.internal.service.connection.bayeux;

import java.net.URI;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.cometd.client.transport.LongPollingTransport;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpProxy;
import org.eclipse.jetty.client.api.Authentication;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.mule.extension.salesforce.api.param.ProxySettingsParams;

/**
 * <p>Specific transport for connect with Force.com / Database.com. Every request carries the session id as an
 * OAuth authorization header.</p>
 */
public class SalesforceLongPollingTransport extends LongPollingTransport {

  /**
   * Final, so a new session id needs a new transport instance.
   */
  private final String sessionId;

  public SalesforceLongPollingTransport(String sessionId, Map<String, Object> options, HttpClient httpClient) {
    super(options, httpClient);
    this.sessionId = sessionId;
  }

  public static SalesforceLongPollingTransport create(ProxySettingsParams proxyDTO, String sessionId,
                                                      Map<String, Object> options) {
    HttpClient httpClient = createHttpClient(proxyDTO);
    return create(sessionId, options, httpClient);
  }

  public static SalesforceLongPollingTransport create(String sessionId, Map<String, Object> options, HttpClient httpClient) {
    SalesforceLongPollingTransport transport = new SalesforceLongPollingTransport(sessionId, options, httpClient);
    // Starting is skipped when the caller passes a client that is already running, so a shared
    // client is not started twice; any start failure is rethrown unchecked.
    if (!httpClient.isStarted()) {
      try {
        httpClient.start();
      } catch (Exception x) {
        throw new RuntimeException(x);
      }
    }
    return transport;
  }

  private static HttpClient createHttpClient(ProxySettingsParams proxyParams) {
    HttpClient httpClient = new HttpClient(new SslContextFactory());
    // A null settings object or an empty host means no proxy, and credentials are registered only
    // when a proxy is set.
    if (isProxyUsed(proxyParams)) {
      httpClient.getProxyConfiguration().getProxies().add(createHttpProxy(proxyParams));
      if (isProxyAutheticationUsed(proxyParams)) {
        httpClient.getAuthenticationStore().addAuthentication(createAuthetication("http", proxyParams));
        httpClient.getAuthenticationStore().addAuthentication(createAuthetication("https", proxyParams));
      }
    }
    httpClient.setIdleTimeout(5000);
    httpClient.setMaxConnectionsPerDestination(32768);
    return httpClient;
  }

  private static Authentication createAuthetication(String schema, ProxySettingsParams proxyParams) {
    return new CustomBasicAuthentication(
                                         URI.create(String.format("%s://%s:%s", schema, proxyParams.getProxyHost(),
                                                                  proxyParams.getProxyPort())),
                                         "<<ANY_REALM>>", proxyParams.getProxyUsername(), proxyParams.getProxyPassword());
  }

  private static boolean isProxyAutheticationUsed(ProxySettingsParams proxyDTO) {
    // Only the username is checked, so an empty or null password does not turn authentication off.
    return StringUtils.isNotEmpty(proxyDTO.getProxyUsername());
  }

  private static boolean isProxyUsed(ProxySettingsParams proxyDTO) {
    return proxyDTO != null && StringUtils.isNotEmpty(proxyDTO.getProxyHost());
  }

  private static HttpProxy createHttpProxy(ProxySettingsParams proxyDTO) {
    return new HttpProxy(proxyDTO.getProxyHost(), proxyDTO.getProxyPort());
  }

  @Override
  protected void customize(Request exchange) {
    super.customize(exchange);
    // Runs after the base customization, so this header is added to each request the transport
    // sends.
    exchange.header("Authorization", "OAuth " + sessionId);
  }

}
