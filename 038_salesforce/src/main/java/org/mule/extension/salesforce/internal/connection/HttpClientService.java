/*
 * Sends HTTP requests with Apache HttpClient, optionally through an authenticating proxy, and
 * returns each successful response body as an in-memory stream, unzipped when the server marks it
 * gzip. The public entry points are sendPost (form-encoded), sendGet and send (a JSON body for
 * methods that can carry one); each attaches cookies and headers to the request and then runs it
 * on the shared HttpClient. getHttpClient builds that client on first use from the proxy, timeout
 * and TLS settings and caches it in a field for the life of the instance. Any non-2xx status
 * becomes an IOException that carries the response body.
 */
package org.mule.extension.salesforce.internal.connection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.mule.extension.salesforce.api.param.ProxySettingsParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClientService {
  private static final Logger logger = LoggerFactory.getLogger(HttpClientService.class);
  private static final String COOKIE_HEADER = "Cookie";
  private static final String HTTP_PROTOCOLS_SYSTEM_PROPERTY_KEY = "https.protocols";
  /**
   * The proxy and timeout settings are read only in getHttpClient, once, when the client is first
   * built.
   */
  private String proxyHost;
  private Integer proxyPort;
  private String proxyUsername;
  private String proxyPassword;
  private Integer connectionTimeout;
  private Integer readTimeout;
  /**
   * The lazily built client shared by all requests of this instance; it is null until the first
   * request.
   */
  private HttpClient httpClient;

  public HttpClientService(ProxySettingsParams proxyParams, Integer connectionTimeout, Integer readTimeout) {
    this(proxyParams.getProxyHost(), proxyParams.getProxyPort(), proxyParams.getProxyUsername(), proxyParams.getProxyPassword(),
         connectionTimeout, readTimeout);
  }

  /**
   * Stores the settings only; no client or connection is created until the first request.
   */
  public HttpClientService(String proxyHost, Integer proxyPort, String proxyUsername, String proxyPassword,
                           Integer connectionTimeout, Integer readTimeout) {
    this.proxyHost = proxyHost;
    this.proxyPort = proxyPort;
    this.proxyUsername = proxyUsername;
    this.proxyPassword = proxyPassword;
    this.connectionTimeout = connectionTimeout;
    this.readTimeout = readTimeout;
  }

  public InputStream sendPost(String uri, NameValuePair[] nameValuePairs,
                              Map<String, String> headers, Map<String, String> cookies)
      throws IOException {
    HttpPost post = new HttpPost(uri);
    // nameValuePairs must not be null, because Arrays.asList needs an array; the pairs are sent as
    // an application/x-www-form-urlencoded body.
    post.setEntity(new UrlEncodedFormEntity(Arrays.asList(nameValuePairs)));

    // Cookies and headers are added, not set, so a Cookie entry in headers produces a second
    // Cookie header next to the one built from cookies.
    setCookies(post, cookies);
    setHeaders(post, headers);

    return executeMethod(post);
  }

  public InputStream send(HttpUriRequest method, String uri, String body, Map<String, String> headers,
                          Map<String, String> cookies)
      throws IOException {
    setCookies(method, cookies);
    setHeaders(method, headers);

    // Only methods that can carry a body, such as HttpPost, get the UTF-8 JSON entity; for a GET
    // the body argument is ignored.
    if (method instanceof HttpEntityEnclosingRequestBase) {
      ((HttpEntityEnclosingRequestBase) method).setEntity(new StringEntity(body, ContentType.create("application/json",
                                                                                                   "UTF-8")));
    }

    // Unlike executeMethod, this path does not log a failure before it propagates.
    HttpResponse response = getHttpClient().execute(method);
    int statusCode = response.getStatusLine().getStatusCode();

    if (isFailure(statusCode)) {
      throw new IOException(String.format("Invalid status code: %d, response body: %s", statusCode,
                                          getResponseAsString(response.getEntity().getContent())));
    }

    return getResponseStream(response);
  }

  private String getResponseAsString(InputStream resultAsStream) throws IOException {
    return IOUtils.toString(resultAsStream, "UTF-8");
  }

  public InputStream sendGet(String uri, Map<String, String> headers, Map<String, String> cookies)
      throws IOException {
    HttpGet getMethod = new HttpGet(uri);
    setCookies(getMethod, cookies);
    setHeaders(getMethod, headers);
    return executeMethod(getMethod);
  }

  private InputStream executeMethod(HttpUriRequest method) throws IOException {
    try {
      httpClient = getHttpClient();
      HttpResponse response = httpClient.execute(method);

      int statusCode = response.getStatusLine().getStatusCode();

      if (isFailure(statusCode)) {
        throw new IOException(String.format("Invalid status code: %d, response body: %s", statusCode,
                                            getResponseAsString(response.getEntity().getContent())));
      }
      return getResponseStream(response);

    } catch (IOException e) {
      logger.error("Failed sending get request.", e);
      throw e;
    }
  }

  private boolean isFailure(int statusCode) {
    // Truncates the code to its hundreds, so any 2xx counts as success: 204 gives 2*100 = 200 and
    // passes, while 302 gives 300 and 404 gives 400, and both fail.
    return (statusCode / 100) * 100 != HttpURLConnection.HTTP_OK;
  }

  private HttpClient getHttpClient() {
    if (httpClient != null) {
      return httpClient;
    }
    RequestConfig.Builder requestBuilder = RequestConfig.custom();
    // The timeouts are Integer values unboxed into int setters, so both must be non-null when the
    // client is first built. connectionTimeout limits opening the socket, while readTimeout limits
    // both the wait for a pooled connection and the wait for data on the socket.
    requestBuilder = requestBuilder.setConnectTimeout(this.connectionTimeout);
    requestBuilder = requestBuilder.setConnectionRequestTimeout(this.readTimeout);
    requestBuilder = requestBuilder.setSocketTimeout(this.readTimeout);

    HttpClientBuilder builder = HttpClientBuilder.create();
    // Allows up to 20 concurrent connections to the same host through the shared client.
    builder.setMaxConnPerRoute(20);
    builder.setDefaultRequestConfig(requestBuilder.build());

    // A proxy is configured only when a host is given; proxyPort is then unboxed into an int and
    // must be non-null.
    if (proxyHost != null) {
      HttpHost proxy = new HttpHost(proxyHost, proxyPort);
      DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxy);
      builder.setRoutePlanner(routePlanner);

      // Credentials are scoped to the proxy host and port and are set only when both username and
      // password are present; if either is missing, the proxy is used without authentication.
      if (proxyUsername != null && proxyPassword != null) {
        CredentialsProvider credsProvider = new BasicCredentialsProvider();
        credsProvider.setCredentials(
                                     new AuthScope(proxyHost, proxyPort),
                                     new UsernamePasswordCredentials(proxyUsername, proxyPassword));
        builder.setDefaultCredentialsProvider(credsProvider);
      }
    }

    // When the https.protocols JVM property is set, it narrows the TLS versions offered. A value
    // of TLSv1.2,TLSv1.3 splits into two protocol names for the socket factory. The null
    // cipher-suite argument keeps the default suites, and the default hostname verifier still
    // checks the server name.
    String httpProtocolsListAsString = System.getProperty(HTTP_PROTOCOLS_SYSTEM_PROPERTY_KEY);
    if (httpProtocolsListAsString != null) {
      String[] httpProtocols = httpProtocolsListAsString.split(",");
      SSLContext sslContext = SSLContexts.createDefault();
      SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext, httpProtocols, null,
                                                                        SSLConnectionSocketFactory.getDefaultHostnameVerifier());
      builder.setSSLSocketFactory(sslsf);
    }

    httpClient = builder.build();
    return httpClient;
  }

  private void setHeaders(HttpRequest method, Map<String, String> headers) {
    if (headers != null) {
      for (Map.Entry<String, String> header : headers.entrySet()) {
        method.addHeader(header.getKey(), header.getValue());
      }
    }
  }

  private void setCookies(HttpRequest method, Map<String, String> cookies) {
    if (cookies != null) {
      StringBuilder cookiesValue = new StringBuilder();

      // Joins the entries as key=value; and then drops the final semicolon, so {a=1, b=2} becomes
      // a=1;b=2 in map iteration order. An empty map adds no header.
      for (Map.Entry<String, String> cookie : cookies.entrySet()) {
        cookiesValue.append(String.format("%s=%s", cookie.getKey(), cookie.getValue()));
        cookiesValue.append(";");
      }

      if (!(cookiesValue.length() == 0)) {
        cookiesValue.deleteCharAt(cookiesValue.length() - 1);
        method.addHeader(COOKIE_HEADER, cookiesValue.toString());
      }
    }
  }

  private InputStream getResponseStream(HttpResponse response) throws IOException {
    Header contentEncoding = getContentEncoding(response);
    InputStream streamResult = getResultAsStream(response);

    if (contentEncoding != null) {
      String acceptEncodingValue = contentEncoding.getValue();
      // Matches the Content-Encoding value by substring, so a value that lists gzip among other
      // encodings is also unwrapped.
      if (acceptEncodingValue.contains("gzip")) {
        return new GZIPInputStream(streamResult);
      }
    }

    return streamResult;
  }

  private InputStream getResultAsStream(HttpResponse response) throws IOException {
    if (response != null && response.getEntity() != null && response.getEntity().getContent() != null) {
      // Reads the whole entity into memory and then consumes it, so the connection can return to
      // the pool and the returned stream no longer depends on it. When there is no entity or
      // content, null is returned.
      byte[] entityByteArray = EntityUtils.toByteArray(response.getEntity());
      EntityUtils.consumeQuietly(response.getEntity());
      return new ByteArrayInputStream(entityByteArray);
    }
    return null;
  }

  private Header getContentEncoding(HttpResponse response) {
    if (response != null && response.getEntity() != null && response.getEntity().getContentEncoding() != null) {
      return response.getEntity().getContentEncoding();
    }
    return null;
  }
}
