/*
 * Sends GET, form POST or JSON-bodied requests through Apache HttpClient, adding caller-supplied
 * headers and a single Cookie header to each request. sendPost and sendGet set up the request and
 * pass it to executeMethod. send does the same execution inline. All three build a client from the
 * stored proxy and timeout settings, reject non-2xx statuses and return a buffered, possibly
 * unzipped, body stream. Instances keep only immutable-after-construction settings.
 */
package org.mule.extension.salesforce.internal.connection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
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
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.mule.extension.salesforce.api.param.ProxySettingsParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a new HttpClient for every request, with the configured timeouts, an optional proxy and
 * optional TLS protocols, and closes it once the response is read. Any status outside 2xx is
 * turned into an IOException.
 */
public class HttpClientService
{
    private static final Logger logger = LoggerFactory.getLogger(HttpClientService.class);

    private static final String COOKIE_HEADER = "Cookie";
    /**
     * Read on every client build, so a change to this JVM property affects the next request
     * without recreating the service.
     */
    private static final String HTTP_PROTOCOLS_SYSTEM_PROPERTY_KEY = "https.protocols";

    private String proxyHost;
    /**
     * When proxyHost is set this must be non-null, because HttpHost and AuthScope take it as an
     * int.
     */
    private Integer proxyPort;
    private String proxyUsername;
    private String proxyPassword;
    private Integer connectionTimeout;
    private Integer readTimeout;

    /**
     * proxyParams must be non-null. Its four proxy values are read once here, and later changes to
     * that object are not seen.
     */
    public HttpClientService(ProxySettingsParams proxyParams, Integer connectionTimeout, Integer readTimeout)
    {
        this(proxyParams.getProxyHost(), proxyParams.getProxyPort(), proxyParams.getProxyUsername(), proxyParams.getProxyPassword(),
                connectionTimeout, readTimeout);
    }

    public HttpClientService(String proxyHost, Integer proxyPort, String proxyUsername, String proxyPassword,
                             Integer connectionTimeout, Integer readTimeout)
    {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyUsername = proxyUsername;
        this.proxyPassword = proxyPassword;
        this.connectionTimeout = connectionTimeout;
        this.readTimeout = readTimeout;
    }
    /**
     * nameValuePairs must be non-null because Arrays.asList wraps it. The pairs become a
     * URL-encoded form body.
     */
    public InputStream sendPost(String uri, NameValuePair[] nameValuePairs, Map<String, String> headers,
                                Map<String, String> cookies) throws IOException {
        final HttpPost post = new HttpPost(uri);

        post.setEntity(new UrlEncodedFormEntity(Arrays.asList(nameValuePairs)));
        setCookies(post, cookies);
        setHeaders(post, headers);

        return executeMethod(post);
    }

    /**
     * The body is attached only for entity-enclosing methods such as POST or PUT. For those
     * methods a null body fails in StringEntity. Headers and cookies follow the same rules as in
     * sendPost and sendGet.
     */
    public InputStream send(HttpUriRequest method, String uri, String body, Map<String, String> headers, Map<String, String> cookies) throws IOException {

        setCookies(method, cookies);
        setHeaders(method, headers);

        if (method instanceof HttpEntityEnclosingRequestBase) {
            ((HttpEntityEnclosingRequestBase) method).setEntity(new StringEntity(body, ContentType.create("application/json", "UTF-8")));
        }

        // The response is fully buffered by getResponseStream before this block closes the client,
        // so the returned stream does not depend on the closed connection.
        try (CloseableHttpClient httpClient = getHttpClient()) {
            HttpResponse response = httpClient.execute(method);
            int statusCode = response.getStatusLine().getStatusCode();
            if (isFailure(statusCode)) {
                // Assumes a failing response carries an entity. The body is decoded as UTF-8 into
                // the message.
                throw new IOException(String.format("Invalid status code: %d, response body: %s", statusCode, getResponseAsString(response.getEntity().getContent())));
            }
            return getResponseStream(response);
        } catch (IOException e) {
            logger.error("Failed sending request.", e);
            throw e;
        }
    }

    private String getResponseAsString(InputStream resultAsStream) throws IOException
    {
        return IOUtils.toString(resultAsStream, "UTF-8");
    }

    /**
     * Both maps may be null, in which case no headers or cookies are added.
     */
    public InputStream sendGet(String uri, Map<String, String> headers, Map<String, String> cookies) throws IOException {
        final HttpGet getMethod = new HttpGet(uri);

        setCookies(getMethod, cookies);
        setHeaders(getMethod, headers);

        return executeMethod(getMethod);
    }

    /**
     * Shared execution path for sendPost and sendGet, with the same status check and buffering as
     * send.
     */
    private InputStream executeMethod(HttpUriRequest method) throws IOException
    {
        try (CloseableHttpClient httpClient = getHttpClient()) {
            HttpResponse response = httpClient.execute(method);
            int statusCode = response.getStatusLine().getStatusCode();
            if (isFailure(statusCode)) {
                throw new IOException(String.format("Invalid status code: %d, response body: %s", statusCode, getResponseAsString(response.getEntity().getContent())));
            }
            return getResponseStream(response);
        } catch (IOException e) {
            logger.error("Failed sending get request.", e);
            throw e;
        }
    }

    /**
     * Integer division keeps only the hundreds digit: 204 gives 2*100 = 200 and succeeds, 302
     * gives 300 and 199 gives 100, both failures.
     */
    private boolean isFailure(int statusCode)
    {
        return (statusCode / 100) * 100 != 200;
    }

    /**
     * A new client is built on each call, so no connections are reused between requests; the caller
     * closes it. Both timeouts must be non-null, because they are unboxed to int here.
     */
    private CloseableHttpClient getHttpClient()
    {
        RequestConfig.Builder requestBuilder = RequestConfig.custom();
        // connectionTimeout is in milliseconds, as RequestConfig expects.
        requestBuilder = requestBuilder.setConnectTimeout(connectionTimeout);
        // readTimeout is applied as the socket timeout and as the connection-request timeout.
        requestBuilder = requestBuilder.setSocketTimeout(readTimeout);
        requestBuilder = requestBuilder.setConnectionRequestTimeout(readTimeout);
        HttpClientBuilder builder = HttpClientBuilder.create();
        builder.setDefaultRequestConfig(requestBuilder.build());
        // Without a host no route planner is set, so proxyPort and the credentials are ignored.
        if (proxyHost != null)
        {
            HttpHost proxy = new HttpHost(proxyHost, proxyPort);
            DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxy);
            builder.setRoutePlanner(routePlanner);

            // Credentials are scoped to the proxy host and port and are set only when both
            // username and password are present.
            if (proxyUsername != null && proxyPassword != null)
            {
                CredentialsProvider credsProvider = new BasicCredentialsProvider();
                credsProvider.setCredentials(new AuthScope(proxyHost, proxyPort),
                        new UsernamePasswordCredentials(proxyUsername, proxyPassword));
                builder.setDefaultCredentialsProvider(credsProvider);
            }

        }

        String httpProtocolsListAsString = System.getProperty(HTTP_PROTOCOLS_SYSTEM_PROPERTY_KEY);
        if (httpProtocolsListAsString != null) {
            // Split on commas without trimming. "TLSv1.2,TLSv1.3" gives two names, but "TLSv1.2,
            // TLSv1.3" keeps a leading space in the second.
            String httpProtocols[] = httpProtocolsListAsString.split(",");

            SSLContext sslContext = SSLContexts.createDefault();

            SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext,
                    httpProtocols,
                    null,
                    SSLConnectionSocketFactory.getDefaultHostnameVerifier());

            builder.setSSLSocketFactory(sslsf);
        }

        return builder.build();
    }

    private void setHeaders(HttpRequest method, Map<String, String> headers) {
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // addHeader appends, so a name already on the request ends up with two values
                // rather than being replaced.
                method.addHeader(header.getKey(), header.getValue());
            }
        }
    }

    /**
     * Joins all cookies into one header with no space, so {a=1, b=2} becomes "a=1;b=2", in the
     * map's iteration order.
     */
    private void setCookies(HttpRequest method, Map<String, String> cookies)
    {
        if (cookies != null)
        {
            StringBuilder cookiesValue = new StringBuilder();
            for (Map.Entry<String, String> cookie : cookies.entrySet())
            {
                cookiesValue.append(String.format("%s=%s", cookie.getKey(), cookie.getValue()));
                cookiesValue.append(";");
            }

            // An empty map builds nothing, so no Cookie header is sent at all.
            if (cookiesValue.length() != 0)
            {
                // Drops the trailing ';' left by the loop, e.g. "a=1;b=2;" becomes "a=1;b=2".
                cookiesValue.deleteCharAt(cookiesValue.length() - 1);
                method.addHeader(COOKIE_HEADER, cookiesValue.toString());
            }
        }
    }

    /**
     * The body is unzipped only when Content-Encoding contains the lowercase "gzip". It is read into
     * memory first, so the returned stream stays readable after the client is closed.
     */
    private InputStream getResponseStream(HttpResponse response) throws IOException
    {
        InputStream result = null;
        if (response.getEntity() == null)
        {
            // A response without an entity, such as a 204, yields an empty stream rather than
            // null.
            return new ByteArrayInputStream(new byte[0]);
        }
        InputStream content = new ByteArrayInputStream(EntityUtils.toByteArray(response.getEntity()));
        Header contentEncoding = response.getEntity().getContentEncoding();
        if (contentEncoding != null)
        {
            String acceptEncodingValue = contentEncoding.getValue();

            // This is a substring test, so a value like "x-gzip" also selects decompression.
            if (acceptEncodingValue.contains("gzip"))
            {
                // The GZIPInputStream constructor reads the gzip header at once, so a body that is
                // not valid gzip fails here, inside the caller's try, and is logged there.
                result = new GZIPInputStream(content);
            }
            else
            {
                result = content;
            }
        }
        else
        {
            result = content;
        }
        return result;
    }
}
