/*
 * Holds the OAuth access token and instance URL that each OAuth flow obtains, and turns them into
 * a SOAP PartnerConnection. Subclasses fill the two fields in one of two ways: through the
 * setters, or by calling sendAuthorizationRequestAndParseResponse, which posts a bearer assertion
 * and reads both values from the JSON reply. They then call postAuthorization, which rejects
 * missing values, runs the inherited version check and builds the connection. The fields are
 * mutable per-instance state, so each connect overwrites what the previous one stored.
 */
package org.mule.extension.salesforce.internal.service.connection.oauth;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sforce.soap.partner.Connector;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.ws.ConnectorConfig;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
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


  /**
   * Error text for a required value that is null; %s receives the label "accessToken" or
   * "instanceId".
   */
  private static final String COULD_NOT_EXTRACT_FIELD = "Not able to extract \"%s\" neither from response returned on callback nor from an object store.";

  private String oAuth2AccessToken;
  /**
   * Parsed as a URI whose host becomes the SOAP endpoint host, so it must hold a full URL with a
   * host part.
   */
  private String oAuth2instanceId;

  /**
   * The null checks come first, so a missing value yields the descriptive ConnectionException
   * rather than a NullPointerException from new URI(null) inside createPartnerConnection.
   */
  protected PartnerConnection postAuthorization(PB bundle) throws ConnectionException {
    checkExistenceOfRequiredFieldValues();
    verifyApiVersion(bundle);
    return createPartnerConnection(bundle);
  }

  private PartnerConnection createPartnerConnection(PB bundle) throws ConnectionException {
    final ConnectorConfig config = new ConnectorConfig();
    super.fillConnectionConfig(config, bundle);

    // Session id and service endpoint are set after the inherited fill, so they win over any value
    // that fill puts in these two settings.
    config.setSessionId(getOAuth2AccessToken());

    String serviceEndpoint;
    try {
      serviceEndpoint = "https://" + new URI(getOAuth2instanceId()).getHost() + "/services/Soap/u/"
          + getApiVersion(bundle);
    } catch (URISyntaxException e) {
      throw new ConnectionException(e);
    }

    config.setServiceEndpoint(serviceEndpoint);

    PartnerConnection salesforcePartnerConnection;
    try {
      salesforcePartnerConnection = partnerConnection(config);
    } catch (com.sforce.ws.ConnectionException e) {
      throw new ConnectionException(e);
    }

    return salesforcePartnerConnection;
  }

  private void checkExistenceOfRequiredFieldValues() throws ConnectionException {
    if (getOAuth2AccessToken() == null) {
      throw new ConnectionException(
                                    String
                                        .format(COULD_NOT_EXTRACT_FIELD,
                                                "accessToken"));
    }



    if (getOAuth2instanceId() == null) {
      throw new ConnectionException(
                                    String
                                        .format(COULD_NOT_EXTRACT_FIELD,
                                                "instanceId"));
    }

  }

  /**
   * Wrapper to {@link Connector#newConnection(ConnectorConfig)}
   */
  public PartnerConnection partnerConnection(ConnectorConfig config) throws com.sforce.ws.ConnectionException {
    return Connector.newConnection(config);
  }

  /**
   * Posts grant_type and assertion as form fields to tokenEndpoint, through a client built from
   * the bundle's proxy and timeout settings. It then stores access_token and instance_url from the
   * JSON body; a body that is not a JSON object makes getAsJsonObject throw IllegalStateException.
   */
  protected void sendAuthorizationRequestAndParseResponse(String tokenEndpoint, String grantType, String jwtToken,
                                                          OAuthTokenBearerParamBundle bundle)
      throws IOException {
    Map<String, String> headers = new HashMap<>();
    headers.put("Content-Type", "application/x-www-form-urlencoded");

    headers.put("charset", "UTF-8");
    headers.put("Accept-Encoding", "gzip, deflate, sdch");

    NameValuePair[] nameValuePairs = new NameValuePair[] {
        new BasicNameValuePair("grant_type", grantType),
        new BasicNameValuePair("assertion", jwtToken)
    };

    HttpClientService httpClientService =
        new HttpClientService(bundle.getProxyHost(), bundle.getProxyPort(), bundle.getProxyUsername(),
                              bundle.getProxyPassword(),
                              bundle.getConnectionAdvancedParams().getConnectionTimeout(),
                              bundle.getConnectionAdvancedParams().getReadTimeout());

    try (InputStream responseStream = httpClientService.sendPost(tokenEndpoint, nameValuePairs, headers, null);
        InputStreamReader responseReader = new InputStreamReader(responseStream, Charset.forName("UTF-8"))) {

      JsonParser jsonParser = new JsonParser();
      JsonObject jsonObject = jsonParser.parse(responseReader).getAsJsonObject();

      // A missing property is stored as null, so that the null checks report it with a
      // ConnectionException.
      setOAuth2AccessToken(jsonObject.has(ACCESS_TOKEN_PROPERTY) && !jsonObject.get(ACCESS_TOKEN_PROPERTY).isJsonNull()
          ? jsonObject.get(ACCESS_TOKEN_PROPERTY).getAsString() : null);

      // An explicit JSON null is treated like an absent property, for the instance URL as for the
      // token.
      setOAuth2instanceId(jsonObject.has(INSTANCE_URL_PROPERTY) && !jsonObject.get(INSTANCE_URL_PROPERTY).isJsonNull()
          ? jsonObject.get(INSTANCE_URL_PROPERTY).getAsString() : null);
    }
  }

  /**
   * An absolute path is opened from the file system and throws FileNotFoundException if absent;
   * any other name is looked up on the context class loader, which returns null for a missing
   * resource. The caller must close the returned stream.
   */
  protected InputStream getKeyStoreResourceStream(String keyStoreName) throws FileNotFoundException {
    Path filePath = Paths.get(keyStoreName);

    InputStream keyStoreStream;
    if (filePath.isAbsolute()) {
      keyStoreStream = new FileInputStream(keyStoreName);
    } else {
      keyStoreStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(keyStoreName);
    }
    return keyStoreStream;
  }

  public String getOAuth2AccessToken() {
    return oAuth2AccessToken;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String retrieveSessionId(PartnerConnection partnerConnection) {
    // Ignores the connection argument and returns the stored token, i.e. the one from the latest
    // connect on this instance.
    return oAuth2AccessToken;
  }

  /**
   * @param oAuth2AccessToken
   *          the oAuth2AccessToken to set
   */
  public void setOAuth2AccessToken(String oAuth2AccessToken) {
    this.oAuth2AccessToken = oAuth2AccessToken;
  }

  /**
   * @return the oAuth2instanceId
   */
  public String getOAuth2instanceId() {
    return oAuth2instanceId;
  }

  /**
   * @param oAuth2instanceId
   *          the oAuth2instanceId to set
   */
  public void setOAuth2instanceId(String oAuth2instanceId) {
    this.oAuth2instanceId = oAuth2instanceId;
  }
}
