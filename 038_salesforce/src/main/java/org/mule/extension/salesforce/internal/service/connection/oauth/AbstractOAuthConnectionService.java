/*
 * Turns an OAuth access token and instance URL, held in two instance fields, into a SOAP partner
 * connection. Subclasses fill those fields. They either set them directly or post a signed
 * assertion to a token endpoint through sendAuthorizationRequestAndParseResponse. They then call
 * postAuthorization, which checks that both fields are non-null, verifies the API version and
 * builds the connection with the token as session id. The fields are shared mutable state, so they
 * must be set before postAuthorization runs, and retrieveSessionId later returns the same token.
 */
package org.mule.extension.salesforce.internal.service.connection.oauth;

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
import org.mule.extension.salesforce.api.param.bundle.OAuthTokenBearerParamBundle;
import org.mule.extension.salesforce.api.param.bundle.ParamsBundle;
import org.mule.extension.salesforce.internal.connection.HttpClientService;
import org.mule.extension.salesforce.internal.service.connection.AbstractConnectionService;
import org.mule.runtime.api.connection.ConnectionException;

public abstract class AbstractOAuthConnectionService<PB extends ParamsBundle> extends AbstractConnectionService<PB> {

  private static final String ACCESS_TOKEN_PROPERTY = "access_token";
  private static final String INSTANCE_URL_PROPERTY = "instance_url";
  private static final String HTTP = "http";
  private static final String HTTPS = "https";
  private static final String COULD_NOT_EXTRACT_FIELD =
      "Not able to extract \"%s\" neither from response returned on callback nor from an object store.";
  /**
   * Used unchanged as the SOAP session id and returned by retrieveSessionId; null until a subclass
   * sets it.
   */
  private String oAuth2AccessToken;
  /**
   * Holds the value read from instance_url or passed in by a subclass; only its host part reaches
   * the SOAP endpoint.
   */
  private String oAuth2instanceId;

  /**
   * Post authorization process, this method will create a {@link PartnerConnection} using a {@link ConnectorConfig} that
   * will have the information
   * for a establish session using OAuth
   *
   * @return a valid partner connection
   * @throws ConnectionException
   */
  protected PartnerConnection postAuthorization(PB bundle) throws ConnectionException {
    // Runs first so that a missing token or instance value fails with a message naming the field,
    // rather than later while the endpoint URI is parsed.
    checkExistenceOfRequiredFieldValues();
    verifyApiVersion(bundle);
    return createPartnerConnection(bundle);
  }

  private PartnerConnection createPartnerConnection(PB bundle) throws ConnectionException {
    ConnectorConfig config = new ConnectorConfig();
    super.fillConnectionConfig(config, bundle);
    // Set after the bundle-based settings, so the OAuth token becomes the session the partner
    // connection uses.
    config.setSessionId(getOAuth2AccessToken());

    String serviceEndpoint;
    try {
      serviceEndpoint = "https://" + new URI(getOAuth2instanceId()).getHost() + "/services/Soap/u/" + getApiVersion(bundle);
    } catch (URISyntaxException e) {
      throw new ConnectionException(e);
    }
    config.setServiceEndpoint(serviceEndpoint);

    try {
      return partnerConnection(config);
    } catch (com.sforce.ws.ConnectionException e) {
      throw new ConnectionException(e);
    }
  }

  private void checkExistenceOfRequiredFieldValues() throws ConnectionException {
    if (getOAuth2AccessToken() == null) {
      throw new ConnectionException(String.format(COULD_NOT_EXTRACT_FIELD, "accessToken"));
    }

    if (getOAuth2instanceId() == null) {
      throw new ConnectionException(String.format(COULD_NOT_EXTRACT_FIELD, "instanceId"));
    }
  }

  /**
   * Returns an instance of PartnerConnection instantiating the permissions provided by the config param
   *
   * @param config configuration that will have the information for a session using OAuth.
   * @return instance of PartnerConnection
   */
  public PartnerConnection partnerConnection(ConnectorConfig config) throws com.sforce.ws.ConnectionException {
    return Connector.newConnection(config);
  }



  /**
   * Posts grant_type and assertion as a form through an HTTP client built from the bundle's proxy
   * and timeout settings. It parses the body as a JSON object and stores access_token and
   * instance_url in the fields; it returns nothing, so postAuthorization must be called afterwards
   * to use them. A body that is not a JSON object makes getAsJsonObject throw
   * IllegalStateException.
   */
  protected void sendAuthorizationRequestAndParseResponse(String tokenEndpoint, String grantType, String jwtToken,
                                                          OAuthTokenBearerParamBundle bundle)
      throws IOException {
    Map<String, String> headers = new HashMap<>();
    headers.put("Content-Type", "application/x-www-form-urlencoded");
    headers.put("charset", "UTF-8");
    headers.put("Accept-Encoding", "gzip, deflate, sdch");
    NameValuePair[] nameValuePairs =
        {new BasicNameValuePair("grant_type", grantType), new BasicNameValuePair("assertion", jwtToken)};
    HttpClientService httpClientService =
        new HttpClientService(bundle.getProxyHost(), bundle.getProxyPort(), bundle.getProxyUsername(),
                              bundle.getProxyPassword(), bundle.getConnectionAdvancedParams().getConnectionTimeout(),
                              bundle.getConnectionAdvancedParams().getReadTimeout());
    InputStream responseStream = httpClientService.sendPost(tokenEndpoint, nameValuePairs, headers, null);
    // Closing the reader also closes the response stream, both on success and when parsing throws.
    try (InputStreamReader responseReader = new InputStreamReader(responseStream, Charset.forName("UTF-8"))) {
      JsonParser jsonParser = new JsonParser();
      JsonObject jsonObject = jsonParser.parse(responseReader).getAsJsonObject();

      // If either property is absent, it is stored as null so that postAuthorization reports the
      // missing field with a ConnectionException.
      setOAuth2AccessToken(jsonObject.has(ACCESS_TOKEN_PROPERTY) && !jsonObject.get(ACCESS_TOKEN_PROPERTY).isJsonNull()
          ? jsonObject.get(ACCESS_TOKEN_PROPERTY).getAsString() : null);
      setOAuth2instanceId(jsonObject.has(INSTANCE_URL_PROPERTY) && !jsonObject.get(INSTANCE_URL_PROPERTY).isJsonNull()
          ? jsonObject.get(INSTANCE_URL_PROPERTY).getAsString() : null);
    }
  }

  protected InputStream getKeyStoreResourceStream(String keyStoreName)
      throws IOException, NoSuchAlgorithmException, KeyManagementException {
    InputStream keyStoreStream;
    // Only names starting with an "http:" or "https:" scheme are opened as a URL.
    if (keyStoreName.startsWith(HTTP + ":") || keyStoreName.startsWith(HTTPS + ":")) {
      keyStoreStream = (new URL(keyStoreName)).openConnection().getInputStream();
    } else {
      Path filePath = Paths.get(keyStoreName);
      if (filePath.isAbsolute()) {
        keyStoreStream = new FileInputStream(keyStoreName);
      } else {
        keyStoreStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(keyStoreName);
      }
    }
    return keyStoreStream;
  }

  public String getOAuth2AccessToken() {
    return oAuth2AccessToken;
  }

  /**
   * Ignores the connection argument and returns the stored token.
   */
  @Override
  public String retrieveSessionId(PartnerConnection partnerConnection) {
    return oAuth2AccessToken;
  }

  public void setOAuth2AccessToken(String oAuth2AccessToken) {
    this.oAuth2AccessToken = oAuth2AccessToken;
  }

  public String getOAuth2instanceId() {
    return oAuth2instanceId;
  }

  public void setOAuth2instanceId(String oAuth2instanceId) {
    this.oAuth2instanceId = oAuth2instanceId;
  }

}
