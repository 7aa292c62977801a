/*
 * Builds Apache HttpClient instances for the Olingo client layer. The constructor fixes the
 * connect and read timeouts and keeps the proxy settings. Each create call then builds a new
 * client with that timeout config, an optional proxy with credentials, and TLS protocols limited
 * by the https.protocols system property. close releases a client that create produced.
 */
package org.mule.extension.microsoftdynamics365.internal.service.connection.util;

import java.net.URI;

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
     * Built once in the constructor and shared by every client that create returns.
     */
    private RequestConfig reqConfig;

    private ProxySettingsParams proxyDetails;

    /**
     * oAuthAdvancedParams must be non-null because it is read here. proxyDetails may be null,
     * which means no proxy.
     */
    public DynamicsHttpClientFactory(OAuthAdvancedParams oAuthAdvancedParams, ProxySettingsParams proxyDetails) {
        // The read timeout sets the socket timeout, which bounds how long a socket read may block.
        this.reqConfig = RequestConfig.custom()
                                      .setConnectTimeout(oAuthAdvancedParams.getConnectionTimeout())
                                      .setSocketTimeout(oAuthAdvancedParams.getReadTimeout())
                                      .build();
        this.proxyDetails = proxyDetails;
    }

    /**
     * The method and uri arguments are ignored, and each call builds a separate client.
     * CustomAPIServiceImpl calls this with two nulls.
     */
    @Override
    public HttpClient create(HttpMethod method, URI uri) {

        HttpClientBuilder httpClientBuilder = HttpClientBuilder.create().setUserAgent(USER_AGENT);
        if (this.reqConfig != null) {
            httpClientBuilder.setDefaultRequestConfig(reqConfig);
        }
        // A proxy is configured only when its host is non-blank. The port is used exactly as
        // given.
        if (this.proxyDetails != null && StringUtils.isNotBlank(this.proxyDetails.getProxyHost())) {
            String proxyHost = this.proxyDetails.getProxyHost();
            int proxyPort = this.proxyDetails.getProxyPort();
            String username = this.proxyDetails.getProxyUsername();
            String password = this.proxyDetails.getProxyPassword();

            httpClientBuilder.setProxy(new HttpHost(proxyHost, proxyPort));

            // Credentials are set only when both username and password are non-blank, and they are
            // scoped to the proxy's own host and port.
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

        // Restrict TLS protocols to the ones listed in the https.protocols system property
        String httpProtocolsListAsString = System.getProperty("https.protocols");

        if (httpProtocolsListAsString != null) {
            // The value is split on commas without trimming, so "TLSv1.2, TLSv1.3" yields "
            // TLSv1.3" with a leading space as a protocol name.
            String[] httpProtocols = httpProtocolsListAsString.split(",");
            SSLContext sslContext = SSLContexts.createDefault();
            // Null cipher suites keep the SSL context's defaults, and the default hostname
            // verifier still checks server names.
            SSLConnectionSocketFactory sslsf =
                    new SSLConnectionSocketFactory(sslContext, httpProtocols, null,
                            SSLConnectionSocketFactory.getDefaultHostnameVerifier());
            httpClientBuilder.setSSLSocketFactory(sslsf);
        }

        return httpClientBuilder.build();
    }

    /**
     * Closes a client made by create, releasing its connection pool and sockets.
     */
    @Override
    public void close(HttpClient httpClient) {
        // Any IOException during close is swallowed, so closing in a finally block never replaces
        // the caller's result or exception.
        HttpClientUtils.closeQuietly(httpClient);
    }
}
