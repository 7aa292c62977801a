/*
 * Builds a CometD long-polling transport whose outgoing requests each carry the Salesforce session
 * id as an OAuth Authorization header. One factory builds a Jetty HttpClient from proxy settings,
 * routing through an HTTP proxy when a host is set and registering basic credentials for it when a
 * username is set. The other factory wraps a given client and starts it if it is not yet started.
 * The session id is fixed at construction and read in customize for each request.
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

public class SalesforceLongPollingTransport extends LongPollingTransport {

  private final String sessionId;

  public static SalesforceLongPollingTransport create(ProxySettingsParams proxyDTO, String sessionId,
                                                      Map<String, Object> options) {
    HttpClient httpClient = createHttpClient(proxyDTO);
    return create(sessionId, options, httpClient);
  }

  public static SalesforceLongPollingTransport create(String sessionId, Map<String, Object> options, HttpClient httpClient) {
    SalesforceLongPollingTransport transport = new SalesforceLongPollingTransport(sessionId, options, httpClient);
    // Starting here lets the transport be used straight away; a start failure is rethrown
    // unchecked, wrapped in a RuntimeException.
    if (!httpClient.isStarted()) {
      try {
        httpClient.start();
      } catch (Exception x) {
        throw new RuntimeException(x);
      }
    }
    return transport;
  }

  public SalesforceLongPollingTransport(String sessionId, Map<String, Object> options, HttpClient httpClient) {
    super(options, httpClient);
    this.sessionId = sessionId;
  }

  private static HttpClient createHttpClient(ProxySettingsParams proxyParams) {
    HttpClient httpClient = new HttpClient(new SslContextFactory());

    if (isProxyUsed(proxyParams)) {
      httpClient.getProxyConfiguration().getProxies().add(createHttpProxy(proxyParams));

      if (isProxyAutheticationUsed(proxyParams)) {
        // Credentials are registered for both the http and https URIs of the proxy host and port,
        // with ANY_REALM, so a proxy challenge in any realm is answered.
        httpClient.getAuthenticationStore().addAuthentication(createAuthetication("http", proxyParams));
        httpClient.getAuthenticationStore().addAuthentication(createAuthetication("https", proxyParams));
      }
    }

    // Connections that stay idle for 5000 ms (five seconds) are closed by the client.
    httpClient.setIdleTimeout(5000);

    httpClient.setMaxConnectionsPerDestination(32768);
    return httpClient;
  }

  private static Authentication createAuthetication(String schema, ProxySettingsParams proxyParams) {
    return new CustomBasicAuthentication(URI.create(String.format("%s://%s:%s", schema, proxyParams.getProxyHost(), proxyParams
        .getProxyPort())),
                                         CustomBasicAuthentication.ANY_REALM,
                                         proxyParams.getProxyUsername(),
                                         proxyParams.getProxyPassword());
  }

  private static boolean isProxyAutheticationUsed(ProxySettingsParams proxyDTO) {
    // A proxy password alone does not turn on authentication; only a non-empty username does.
    return StringUtils.isNotEmpty(proxyDTO.getProxyUsername());
  }

  private static boolean isProxyUsed(ProxySettingsParams proxyDTO) {
    // Null settings or an empty host mean direct connections with no proxy.
    return proxyDTO != null && StringUtils.isNotEmpty(proxyDTO.getProxyHost());
  }

  private static HttpProxy createHttpProxy(ProxySettingsParams proxyDTO) {
    return new HttpProxy(proxyDTO.getProxyHost(), proxyDTO.getProxyPort());
  }

  @Override
  protected void customize(Request exchange) {
    super.customize(exchange);
    exchange.header("Authorization", "OAuth " + sessionId);
  }

}
