/*
 * Adds OAuth token handling to the base provider. A subclass's onPreAuthorization() obtains an
 * access token and instance URL through either the username-password flow or a JWT assertion
 * request, and both post form-encoded bodies via send(). Those two values then act as the session
 * id and the basis of the partner SOAP endpoint that createConnectionConfigBuilder() sets. send()
 * returns the body of a 2xx response, unwrapped from gzip when the response says so, and throws
 * for any other status. The token fields are instance state overwritten by each authorization, so
 * they must be refreshed before the builder reads them.
 */
package org.mule.extension.salesforce.internal.connection.provider;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Optional.ofNullable;
import static java.util.function.Predicate.isEqual;
import static org.apache.commons.lang.StringUtils.defaultString;
import static org.mule.runtime.extension.api.annotation.param.display.Placement.ADVANCED_TAB;
import static org.mule.runtime.http.api.HttpConstants.Method.POST;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.zip.GZIPInputStream;

import org.mule.extension.salesforce.internal.error.SalesforceErrorType;
import org.mule.extension.salesforce.internal.error.exception.service.SalesforceException;
import org.mule.extension.salesforce.internal.error.exception.service.handlers.IOExceptionHandler;
import org.mule.extension.salesforce.internal.service.connection.util.login.AuthenticationContext;
import org.mule.extension.salesforce.internal.service.connection.util.login.BasicAuthRequest;
import org.mule.extension.salesforce.internal.service.transport.transformer.JsonInputStreamToMap;
import org.mule.extension.salesforce.internal.service.transport.transformer.MapToURLEncodedNameValuePairsTransformer;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.core.api.util.IOUtils;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Example;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.http.api.HttpConstants.Method;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.domain.entity.ByteArrayHttpEntity;
import org.mule.runtime.http.api.domain.entity.EmptyHttpEntity;
import org.mule.runtime.http.api.domain.entity.HttpEntity;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;

/**
 * The base connect() calls createConnectionConfigBuilder(), which authenticates first, so each new
 * connection uses freshly obtained tokens.
 */
public abstract class AbstractOAuthConnectionProvider extends AbstractConnectionProvider {

  /**
   * Field names read from the token endpoint's JSON response.
   */
  private static final String ACCESS_TOKEN_PROPERTY = "access_token";
  private static final String INSTANCE_URL_PROPERTY = "instance_url";
  private static final String SIGNATURE_PROPERTY = "signature";
  private static final String TOKEN_TYPE_PROPERTY = "token_type";
  private static final String ISSUED_AT_PROPERTY = "issued_at";
  /**
   * Scheme names used to decide whether a key store name is opened as a URL.
   */
  private static final String HTTP = "http";
  private static final String HTTPS = "https";
  private static final String SSL = "SSL";
  /**
   * MessageFormat pattern whose {0} is replaced by the name of the missing field, such as
   * accessToken.
   */
  private static final String COULD_NOT_EXTRACT_FIELD =
      "Not able to extract \"{0}\" neither from response returned on callback nor from an object store.";

  /**
   * Form-encodes the request parameters for both the password and the JWT token requests.
   */
  private MapToURLEncodedNameValuePairsTransformer mapToURLEncodedNameValuePairsTransformer =
      new MapToURLEncodedNameValuePairsTransformer();

  /**
   * API version to be used for the connectional with OAuth2
   */
  @Parameter
  @Placement(tab = ADVANCED_TAB, order = 5)
  @Example("48.0")
  @Optional
  private Double apiVersion;

  /**
   * Set by either authorization flow and null before one has run. The second field holds the
   * instance URL returned by the token endpoint.
   */
  private String oAuth2AccessToken;
  private String oAuth2instanceId;

  /**
   * Performs the OAuth user password flow authorization request with partner endpoint.
   */
  protected void oauthUserPassPreAuthorization(String consumerKey, String consumerSecret, String tokenEndpoint, String username,
                                               String password, String securityToken)
      throws ConnectionException {
    // Runtime and IO failures, including a malformed or incomplete response, are all reported as a
    // single ConnectionException.
    try {
      BasicAuthRequest request = new BasicAuthRequest();

      request.setClientId(consumerKey);
      request.setClientSecret(consumerSecret);
      request.setUrl(tokenEndpoint);
      request.setUsername(username);
      // The security token is appended directly to the password, for example "pw" and "tok" give
      // "pwtok", and a null token adds nothing.
      request.setPassword(password + defaultString(securityToken));

      Map<String, String> headers = new HashMap<>();
      headers.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

      // These are the standard OAuth password-grant parameters, which are form-encoded into the
      // body below.
      Map<String, Object> params = new HashMap<>();
      params.put("client_id", request.getClientId());
      params.put("client_secret", request.getClientSecret());
      params.put("username", request.getUsername());
      params.put("password", request.getPassword());
      params.put("grant_type", "password");
      // Uses the base class's HTTP client, so initialise() must have run before this is called.
      final InputStream responseStream =
          send(getHttpClient(), request.getUrl(), POST, mapToURLEncodedNameValuePairsTransformer.transform(params),
               headers);

      final Map<String, Object> responseAsMap = new JsonInputStreamToMap().transform(responseStream);
      final AuthenticationContext authenticationContext = new AuthenticationContext();
      authenticationContext.setId((String) responseAsMap.get("id"));
      authenticationContext.setAccessToken((String) responseAsMap.get("access_token"));
      authenticationContext.setInstanceUrl((String) responseAsMap.get("instance_url"));
      // issued_at is parsed as epoch milliseconds. A missing value makes Long.valueOf throw a
      // NumberFormatException, which the catch turns into a ConnectionException.
      authenticationContext.setIssuedAt(new Date(Long.valueOf((String) responseAsMap.get(ISSUED_AT_PROPERTY))));
      authenticationContext.setSignature((String) responseAsMap.get(SIGNATURE_PROPERTY));
      authenticationContext.setTokenType((String) responseAsMap.get(TOKEN_TYPE_PROPERTY));

      // Only the access token and instance URL are kept; the rest of the authentication context is
      // not stored.
      oAuth2AccessToken = authenticationContext.getAccessToken();
      oAuth2instanceId = authenticationContext.getInstanceUrl();
    } catch (RuntimeException | IOException e) {
      throw new ConnectionException("Failed establishing connection with salesforce", e);
    }
  }

  @Override
  protected ConnectorConfigBuilder createConnectionConfigBuilder() throws ConnectionException {
    // Authentication runs first so the endpoint and session id read next reflect the latest
    // tokens.
    onPreAuthorization();

    final ConnectorConfigBuilder connectorConfigBuilder = new ConnectorConfigBuilder();
    // Fails with a ConnectionException if either token field is still null.
    connectorConfigBuilder.withEndpoint(getServiceEndpoint());
    connectorConfigBuilder.withSessionId(getSessionId());

    return connectorConfigBuilder;
  }

  @Override
  protected String getServiceEndpoint() throws ConnectionException {
    verifyOAuthProperty(oAuth2AccessToken, "accessToken");
    verifyOAuthProperty(oAuth2instanceId, "instanceId");

    try {
      return "https://" + new URI(oAuth2instanceId).getHost() + "/services/Soap/u/" + getApiVersion();
    } catch (URISyntaxException e) {
      throw new ConnectionException(e);
    }
  }

  /**
   * Performs the JWT authorization request with partner endpoint.
   *
   * @throws IOException
   */
  protected void sendAuthorizationRequestAndParseResponse(HttpClient httpClient,
                                                          String tokenEndpoint,
                                                          String grantType,
                                                          String jwtToken)
      throws IOException {
    Map<String, String> headers = new HashMap<>();
    headers.put("Content-Type", "application/x-www-form-urlencoded");
    headers.put("charset", StandardCharsets.UTF_8.name());
    // Advertising gzip means the reply may come back compressed, which send() unwraps.
    headers.put("Accept-Encoding", "gzip, deflate, sdch");

    Map<String, Object> basicAuthParams = new HashMap<>();
    basicAuthParams.put("grant_type", grantType);
    basicAuthParams.put("assertion", jwtToken);

    final InputStream responseStream =
        send(httpClient, tokenEndpoint, POST, mapToURLEncodedNameValuePairsTransformer.transform(basicAuthParams),
             headers);

    // Try-with-resources closes the reader, and with it the response stream, even when parsing
    // fails.
    try (final InputStreamReader responseReader = new InputStreamReader(responseStream, StandardCharsets.UTF_8)) {
      JsonParser jsonParser = new JsonParser();
      // A response lacking access_token or instance_url leaves it null, so that getServiceEndpoint()
      // reports the missing field with a ConnectionException.
      JsonObject jsonObject = jsonParser.parse(responseReader).getAsJsonObject();

      // A JSON null is treated the same as a missing field, so getAsString() is never called on a
      // null element.
      oAuth2AccessToken = jsonObject.has(ACCESS_TOKEN_PROPERTY) && !jsonObject.get(ACCESS_TOKEN_PROPERTY).isJsonNull()
          ? jsonObject.get(ACCESS_TOKEN_PROPERTY).getAsString() : null;
      oAuth2instanceId = jsonObject.has(INSTANCE_URL_PROPERTY) && !jsonObject.get(INSTANCE_URL_PROPERTY).isJsonNull()
          ? jsonObject.get(INSTANCE_URL_PROPERTY).getAsString() : null;
    }
  }

  /**
   * Do all the pre-authorization operations required by this provider
   */
  protected abstract void onPreAuthorization() throws ConnectionException;

  /**
   * Give access to the private Key file as a {@link InputStream}.
   *
   * @return the private Key file as a {@link InputStream}.
   * @throws IOException
   */
  protected InputStream getKeyStoreResourceStream(String keyStoreName)
      throws IOException, NoSuchAlgorithmException, KeyManagementException {
    InputStream keyStoreStream;

    // Names starting with "http://" or "https://" are opened as URLs, absolute paths as files, and
    // anything else as a context class loader resource, which can come back null.
    if (keyStoreName.startsWith(HTTP + "://") || keyStoreName.startsWith(HTTPS + "://")) {
      // The caller owns the returned stream and must close it.
      URL url = new URL(keyStoreName);
      URLConnection con = url.openConnection();
      keyStoreStream = con.getInputStream();
    } else {
      // Absolute paths are opened from the file system; relative names fall through to the class
      // loader lookup.
      Path filePath = Paths.get(keyStoreName);
      if (filePath.isAbsolute()) {
        keyStoreStream = new FileInputStream(keyStoreName);
      } else {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        keyStoreStream = loader.getResourceAsStream(keyStoreName);
      }
    }

    return keyStoreStream;
  }

  /**
   * Verify the access token and instance URL are supplied or throw an error otherwise
   */
  private void verifyOAuthProperty(String property, String propertyName) throws ConnectionException {
    // Only null is rejected; an empty token or URL passes this check.
    if (property == null) {
      throw new ConnectionException(MessageFormat.format(COULD_NOT_EXTRACT_FIELD, propertyName));
    }
  }

  @Override
  public String getSessionId() {
    // The OAuth access token serves as the SOAP session id, and it is null until authorization has
    // run.
    return oAuth2AccessToken;
  }

  @Override
  public Double getApiVersion() {
    // When the parameter is unset, the default "48.0" is used, which also satisfies the range
    // check in connect().
    return apiVersion != null ? apiVersion : Double.valueOf(DEFAULT_API_VERSION);
  }

  /**
   * Sends one request and returns the response body stream for the caller to read, or throws on
   * transport errors, timeouts or any non-2xx status.
   */
  public InputStream send(HttpClient httpClient, String uri, Method method, String requestBody,
                          Map<String, String> headers)
      throws IOException {
    MultiMap<String, String> requestHeaders = new MultiMap<>();
    // Null headers are allowed and result in a request with no headers.
    if (headers != null) {
      requestHeaders.putAll(headers);
    }

    final HttpResponse response;
    try {
      // A null or empty body is sent as an empty entity; any other body is sent as its UTF-8
      // bytes.
      response = httpClient.send(HttpRequest.builder()
          .method(method)
          .uri(uri)
          .entity(
                  ofNullable(requestBody)
                      .filter(isEqual("").negate())
                      .map(body -> body.getBytes(UTF_8))
                      .<HttpEntity>map(ByteArrayHttpEntity::new)
                      .orElseGet(EmptyHttpEntity::new))
          .headers(requestHeaders)
          .build(),
                                 0, true, null);
    } catch (TimeoutException e) {
      // A timeout is reported as a CONNECTIVITY module error, not as an IOException.
      throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY, e);
    }

    int statusCode = response.getStatusCode();
    // Example: 200 and 204 count as success, while 301 or 400 fall through to the error path.
    if (statusCode >= 200 && statusCode < 300) {
      HttpEntity responseEntity = response.getEntity();
      if (responseEntity != null) {
        final Object contentEncodingHeader = response.getHeaders().get("content-encoding");
        // Only an exact "gzip" value is unwrapped; any other encoding is returned as raw content.
        if (contentEncodingHeader != null && contentEncodingHeader.equals("gzip")) {
          return new GZIPInputStream(responseEntity.getContent());
        }
        return responseEntity.getContent();
      } else {
        // A 2xx response with no entity cannot carry the token payload, so it is treated as an
        // error.
        throw new SalesforceException("Invalid response for the authentication request");
      }
    }
    // For a failed status, the body is read into the error message when there is one, and the
    // handler builds the exception that is thrown from the status code and message.
    final HttpEntity httpEntity = response.getEntity();
    final InputStream responseStream = httpEntity != null ? httpEntity.getContent() : null;
    throw new IOExceptionHandler(null, statusCode)
        .handle(new IOException(
            String.format("Invalid status code: %d, response body: %s", statusCode,
                          responseStream != null ? IOUtils.toString(responseStream) : null)));
  }
}
