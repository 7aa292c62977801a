/*
 * OAuth-based provider that turns an access token and an instance URL into a PartnerConnection.
 * createPartnerConnection first runs the subclass hook onPreAuthorization, which has to leave both
 * values set, for example by calling sendAuthorizationRequestAndParseResponse. It then fails on
 * either null value and builds an HTTPS SOAP endpoint from the instance URL's host. The advanced
 * parameter group supplies the API version, timeouts and client id to the base provider, and the
 * access token also serves as the session id. getKeyStoreResourceStream opens key material from a
 * URL, an absolute file or the classpath.
 */
package org.mule.extension.salesforce.internal.connection.provider;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sforce.soap.partner.Connector;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.ws.ConnectorConfig;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.mule.extension.salesforce.api.param.OAuthAdvancedParams;
import org.mule.extension.salesforce.internal.connection.HttpClientService;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.Placement;

/**
 * Connection provider responsible for creating connections to Salesforce.
 *
 */
public abstract class AbstractOAuthConnectionProvider extends AbstractConnectionProvider {

  /**
   * Keys read from the token response JSON.
   */
  private static final String ACCESS_TOKEN_PROPERTY = "access_token";
  private static final String INSTANCE_URL_PROPERTY = "instance_url";

  private static final String HTTP = "http";
  private static final String HTTPS = "https";
  /**
   * Filled with the missing field name, accessToken or instanceId, when createPartnerConnection
   * finds that value unset.
   */
  private static final String COULD_NOT_EXTRACT_FIELD = "Not able to extract \"%s\" neither from response returned on callback nor from an object store.";

  @NullSafe
  @Placement(order = 2)
  @ParameterGroup(name = "Advanced")
  private OAuthAdvancedParams oAuthAdvancedParams;

  /**
   * Shared between the token request and createPartnerConnection; each token request overwrites
   * both values, including with null.
   */
  private String oAuth2AccessToken;
  private String oAuth2instanceId;

  protected abstract void onPreAuthorization() throws ConnectionException;

  @Override
  protected PartnerConnection createPartnerConnection() throws ConnectionException {
    onPreAuthorization();
    // The checks run in this order, so when both values are missing only the access token is
    // reported.
    if (oAuth2AccessToken == null) {
      throw new ConnectionException(String.format(COULD_NOT_EXTRACT_FIELD, "accessToken"));
    }
    if (oAuth2instanceId == null) {
      throw new ConnectionException(String.format(COULD_NOT_EXTRACT_FIELD, "instanceId"));
    }
    final ConnectorConfig config = new ConnectorConfig();
    // Applies timeouts, debug logging and proxy to the partner config before the OAuth session and
    // endpoint are set.
    super.fillConnectionConfig(config);

    config.setSessionId(getOAuth2AccessToken());
    String serviceEndpoint;
    try {
      serviceEndpoint = HTTPS + "://" + new URI(getOAuth2instanceId()).getHost() + "/services/Soap/u/" + getApiVersion();
    } catch (URISyntaxException e) {
      throw new ConnectionException(e);
    }
    config.setServiceEndpoint(serviceEndpoint);
    try {
      // Any SOAP-library ConnectionException from building the connection is wrapped in the
      // runtime's ConnectionException.
      return Connector.newConnection(config);
    } catch (com.sforce.ws.ConnectionException e) {
      throw new ConnectionException(e);
    }

  }

  /**
   * Send HTTP Post to obtain the Access Token and sets the value to the internal field of the connection provider.
   *
   * @param tokenEndpoint
   * @param grantType
   * @param jwtToken
   * @throws IOException
   */
  protected void sendAuthorizationRequestAndParseResponse(String tokenEndpoint, String grantType, String jwtToken)
      throws IOException {

    // Headers describe a form-encoded UTF-8 body.
    Map<String, String> headers =new HashMap<>();
    headers.put( "Content-Type", "application/x-www-form-urlencoded");
    headers.put( "charset", "UTF-8");
    headers.put( "Accept-Encoding", "gzip, deflate, sdch");

    // The form body has exactly two fields, grant_type and assertion, both taken from the
    // arguments.
    NameValuePair[] nameValuePairs = { new BasicNameValuePair("grant_type", grantType),
      new BasicNameValuePair("assertion", jwtToken) };

    // Uses the same proxy and timeouts as the Salesforce connection itself.
    HttpClientService httpClientService = new HttpClientService(getProxySettingsParams(), getConnectionTimeout(), getReadTimeout());

    final InputStream responseStream =
        httpClientService.sendPost(tokenEndpoint, nameValuePairs, headers,null);

    // Convert the response to the expected data type and parse the Access Token
    try (InputStreamReader responseReader = new InputStreamReader(responseStream, Charset.forName("UTF-8"))) {
      // Closing the reader at the end of the try block also closes the response stream. A body
      // that is JSON but not an object makes getAsJsonObject throw IllegalStateException, which is
      // unchecked and is not an IOException.
      JsonParser jsonParser = new JsonParser();

      // The response must be a JSON object with access_token and instance_url. A missing one is
      // stored as null, so that createPartnerConnection reports it with a ConnectionException.
      JsonObject jsonObject = jsonParser.parse(responseReader).getAsJsonObject();
      setOAuth2AccessToken(jsonObject.has(ACCESS_TOKEN_PROPERTY) && !jsonObject.get(ACCESS_TOKEN_PROPERTY).isJsonNull()
          ? jsonObject.get(ACCESS_TOKEN_PROPERTY).getAsString() : null);
      setOAuth2instanceId(jsonObject.has(INSTANCE_URL_PROPERTY) && !jsonObject.get(INSTANCE_URL_PROPERTY).isJsonNull()
          ? jsonObject.get(INSTANCE_URL_PROPERTY).getAsString() : null);
    }
  }

  /**
   * Returns InputStream from either to local filesystem or to a remote URL.
   *
   * @param keyStoreName URL/path.
   * @return InputStream.
   * @throws IOException
   * @throws NoSuchAlgorithmException
   * @throws KeyManagementException
   */
  protected InputStream getKeyStoreResourceStream(String keyStoreName)
      throws IOException, NoSuchAlgorithmException, KeyManagementException {
    InputStream keyStoreStream;
    if (keyStoreName.startsWith(HTTP + "://") || keyStoreName.startsWith(HTTPS + "://")) {
      keyStoreStream = new URL(keyStoreName).openConnection().getInputStream();
    } else {
      Path filePath = Paths.get(keyStoreName);
      if (filePath.isAbsolute()) {
        // A missing absolute file throws FileNotFoundException here.
        keyStoreStream = new FileInputStream(keyStoreName);
      } else {
        // getResourceAsStream returns null when the resource is not found, so this branch can
        // return null instead of throwing.
        keyStoreStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(keyStoreName);
      }
    }

    // The caller owns the returned stream and must close it.
    return keyStoreStream;
  }

  public String getOAuth2AccessToken() {
    return oAuth2AccessToken;
  }

  public void setOAuth2AccessToken(String oAuth2AccessToken) {
    this.oAuth2AccessToken = oAuth2AccessToken;
  }

  /**
   * Ignores its argument and returns the stored access token, which connect uses as the session id
   * for the metadata config and the Apex client.
   */
  @Override
  public String getSessionId(PartnerConnection partnerConnection) {
    return oAuth2AccessToken;
  }

  @Override
  public Double getApiVersion() {
    // These getters read the advanced group directly, so it must be set before connect runs.
    return oAuthAdvancedParams.getApiVersion();
  }

  @Override
  protected Integer getConnectionTimeout() {
    return oAuthAdvancedParams.getConnectionTimeout();
  }

  @Override
  protected Integer getReadTimeout() {
    return oAuthAdvancedParams.getReadTimeout();
  }

  @Override
  protected String getClientId() {
    return oAuthAdvancedParams.getClientId();
  }

  public String getOAuth2instanceId() {
    return oAuth2instanceId;
  }

  public void setOAuth2instanceId(String oAuth2instanceId) {
    this.oAuth2instanceId = oAuth2instanceId;
  }

  public OAuthAdvancedParams getoAuthAdvancedParams() {
    return oAuthAdvancedParams;
  }

  public void setoAuthAdvancedParams(OAuthAdvancedParams oAuthAdvancedParams) {
    this.oAuthAdvancedParams = oAuthAdvancedParams;
  }

}
