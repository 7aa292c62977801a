/*
 * Builds Apache HttpClient instances for the Olingo OData client, applying connect and read
 * timeouts and optional proxy and TLS protocol settings. The constructor fixes the timeout config
 * and proxy parameters once, and each call to create assembles a fresh client from them plus the
 * JVM's current system properties. Proxy settings are applied in order: the configured proxy
 * first, then the system HTTP proxy, which replaces it when both its host and port properties are
 * set.
 */
package org.mule.extension.microsoftdynamics365.internal.connection.util;

import java.net.URI;
import java.util.Properties;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.ssl.SSLContexts;
import org.apache.olingo.client.core.http.AbstractHttpClientFactory;
import org.apache.olingo.commons.api.http.HttpMethod;
import org.mule.extension.microsoftdynamics365.internal.params.OAuthAdvancedParams;
import org.mule.extension.microsoftdynamics365.internal.params.ProxySettingsParams;

public class DynamicsHttpClientFactory extends AbstractHttpClientFactory {

  /**
   * Built once in the constructor and reused as the default request config of every client that
   * create returns.
   */
  private RequestConfig reqConfig;
  private ProxySettingsParams proxyDetails;
  private final static String HTTP_PROXY_PORT = "http.proxyPort";
  private final static String HTTP_PROXY_HOST = "http.proxyHost";

  public DynamicsHttpClientFactory(OAuthAdvancedParams oAuthAdvancedParams, ProxySettingsParams proxyDetails) {
      this.reqConfig =
          RequestConfig.custom().setConnectTimeout(oAuthAdvancedParams.getConnectionTimeout())
           .setSocketTimeout(oAuthAdvancedParams.getReadTimeout()).build();
      this.proxyDetails = proxyDetails;
  }

  @Override
  public HttpClient create(HttpMethod method, URI uri) {

    HttpClientBuilder httpClientBuilder = HttpClientBuilder.create().setUserAgent(USER_AGENT);

    if (reqConfig != null) {
        httpClientBuilder.setDefaultRequestConfig(reqConfig);
    }
    // A blank or missing proxy host skips all proxy settings, including credentials, even if a
    // username and password are given.
    if (proxyDetails != null && StringUtils.isNotBlank(proxyDetails.getProxyHost())) {

      String proxyHost = proxyDetails.getProxyHost();
      int proxyPort = proxyDetails.getProxyPort();

      String username = proxyDetails.getProxyUsername();
      String password = proxyDetails.getProxyPassword();

      httpClientBuilder.setProxy(new HttpHost(proxyHost, proxyPort));

      // Credentials are registered only when both username and password are non-blank, and the
      // AuthScope limits them to the proxy's own host and port.
      if (StringUtils.isNotBlank(username) && StringUtils.isNotBlank(password)) {
        HttpHost proxy = new HttpHost(proxyHost, proxyPort);
        DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxy);
        httpClientBuilder.setRoutePlanner(routePlanner);

        CredentialsProvider credsProvider = new BasicCredentialsProvider();
        credsProvider.setCredentials(new AuthScope(proxyHost, proxyPort),
                                     new UsernamePasswordCredentials(username, password));

        httpClientBuilder.setDefaultCredentialsProvider(credsProvider);
      }
    }

    // When set, for example "TLSv1.2,TLSv1.3", the split yields two protocol names that limit the
    // TLS handshake, and passing null for cipher suites keeps the default suites. When unset, the
    // builder's default SSL setup is kept.
    String httpProtocolsListAsString = System.getProperty("https.protocols");

    if (httpProtocolsListAsString != null) {
      String[] httpProtocols = httpProtocolsListAsString.split(",");
      SSLContext sslContext = SSLContexts.createDefault();
      SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext, httpProtocols, null, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
      httpClientBuilder.setSSLSocketFactory(sslsf);
    }

    /* Retrieve system wise configured proxy details */
    Properties properties = System.getProperties();

    // Both properties must be present. This setProxy replaces any proxy set from proxyDetails
    // above, and a non-numeric port makes Integer.parseInt throw NumberFormatException out of
    // create.
    if (properties.getProperty(HTTP_PROXY_PORT) != null && properties.getProperty(HTTP_PROXY_HOST) != null) {
        httpClientBuilder.setProxy(new HttpHost(properties.getProperty(HTTP_PROXY_HOST),
                                                Integer.parseInt(properties.getProperty(HTTP_PROXY_PORT))));
    }

    return httpClientBuilder.build();
  }

  /**
   * Closes a client built by create, releasing its connection manager and pooled connections.
   */
  @Override
  public void close(HttpClient httpClient) {
    HttpClientUtils.closeQuietly(httpClient);
  }

  public RequestConfig getReqConfig() {
    return reqConfig;
  }
}
