/*
 * Supplies an OAuth access token and instance URL to the base provider's connect flow.
 * createPartnerConnection calls the subclass's onPreAuthorization, which must store both values in
 * this object's fields. Those values then become the session id and the partner SOAP endpoint. Two
 * helpers fill the fields: a username-password login and a form post of a grant type with an
 * assertion. The settings in OAuthAdvancedParams answer the version, timeout, client-id and
 * clear-null-fields hooks.
 */
package org.mule.extension.salesforce.internal.connection.provider;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sforce.soap.partner.Connector;
import com.sforce.soap.partner.PartnerConnection;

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

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.mule.extension.salesforce.api.param.OAuthAdvancedParams;
import org.mule.extension.salesforce.api.param.OAuthUserPassParams;
import org.mule.extension.salesforce.internal.connection.HttpClientService;
import org.mule.extension.salesforce.internal.service.connection.util.login.AuthenticationContext;
import org.mule.extension.salesforce.internal.service.connection.util.login.BasicAuthRequest;
import org.mule.extension.salesforce.internal.service.connection.util.login.LoginService;
import org.mule.extension.salesforce.internal.service.connection.util.login.LoginServiceImpl;
import org.mule.extension.salesforce.internal.service.connection.util.login.exception.LoginException;
import org.mule.extension.salesforce.internal.service.transport.transformer.JsonInputStreamToMap;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.Placement;

public abstract class AbstractOAuthConnectionProvider extends AbstractConnectionProvider {

  private static final String ACCESS_TOKEN_PROPERTY = "access_token";
  private static final String INSTANCE_URL_PROPERTY = "instance_url";
  private static final String HTTP = "http";
  private static final String HTTPS = "https";
  private static final String SSL = "SSL";
  /**
   * Formatted with the name of the missing field, "accessToken" or "instanceId".
   */
  private static final String COULD_NOT_EXTRACT_FIELD =
      "Not able to extract \"%s\" neither from response returned on callback nor from an object store.";

  @NullSafe
  @Placement(order = 2)
  @ParameterGroup(name = "Advanced")
  private OAuthAdvancedParams oAuthAdvancedParams;

  /**
   * Written by each pre-authorization and read by createPartnerConnection and getSessionId; a new
   * authorization overwrites the previous values.
   */
  private String oAuth2AccessToken;
  private String oAuth2instanceId;

  /**
   * Holds the last partner connection created by this provider.
   */
  private PartnerConnection salesforcePartnerConnection;

  /**
   * Must leave both oAuth2AccessToken and oAuth2instanceId non-null, or createPartnerConnection
   * fails.
   */
  protected abstract void onPreAuthorization() throws ConnectionException;

  /**
   * The login password is the password followed by the security token, with a null token treated
   * as empty: "pass" plus "TOK" gives "passTOK". Runtime and login failures are wrapped as
   * ConnectionException.
   */
  protected void oauthUserPassPreAuthorization(OAuthUserPassParams oAuthUserPassParams) throws ConnectionException {
    try {
      // This login client uses the timeouts from the advanced params.
      LoginService loginService =
          new LoginServiceImpl(new HttpClientService(getProxySettingsParams(), getoAuthAdvancedParams().getConnectionTimeout(),
                                                     getoAuthAdvancedParams().getReadTimeout()),
                               new JsonInputStreamToMap());

      BasicAuthRequest buildBasicAuthRequest = new BasicAuthRequest();
      buildBasicAuthRequest.setClientId(oAuthUserPassParams.getConsumerKey());
      buildBasicAuthRequest.setClientSecret(oAuthUserPassParams.getConsumerSecret());
      buildBasicAuthRequest.setUrl(oAuthUserPassParams.getTokenEndpoint());
      buildBasicAuthRequest.setUsername(oAuthUserPassParams.getUsername());
      buildBasicAuthRequest
          .setPassword(oAuthUserPassParams.getPassword() + StringUtils.defaultString(oAuthUserPassParams.getSecurityToken()));
      AuthenticationContext authenticationContext = loginService.login(buildBasicAuthRequest);

      setOAuth2AccessToken(authenticationContext.getAccessToken());
      setOAuth2instanceId(authenticationContext.getInstanceUrl());
    } catch (RuntimeException | LoginException e) {
      throw new ConnectionException("Failed establishing connection with salesforce", e);
    }
  }

  @Override
  protected PartnerConnection createPartnerConnection(com.sforce.ws.ConnectorConfig config) throws ConnectionException {
    // Authorization runs first so that the null checks below see the values it just stored.
    onPreAuthorization();

    if (oAuth2AccessToken == null) {
      throw new ConnectionException(String.format(COULD_NOT_EXTRACT_FIELD, "accessToken"));
    }
    if (oAuth2instanceId == null) {
      throw new ConnectionException(String.format(COULD_NOT_EXTRACT_FIELD, "instanceId"));
    }

    // The shared timeouts, logging and proxy are applied here, because connect hands the partner
    // config over without filling it.
    super.fillConnectionConfig(config);

    config.setSessionId(getOAuth2AccessToken());
    String serviceEndpoint;
    try {
      serviceEndpoint = "https://" + new URI(getOAuth2instanceId()).getHost() + "/services/Soap/u/" + getApiVersion();
    } catch (URISyntaxException e) {
      throw new ConnectionException(e);
    }
    config.setServiceEndpoint(serviceEndpoint);

    try {
      salesforcePartnerConnection = Connector.newConnection(config);
    } catch (com.sforce.ws.ConnectionException e) {
      throw new ConnectionException(e);
    }
    return salesforcePartnerConnection;
  }

  /**
   * Posts grant_type and assertion as a form. The reply must be a JSON object with access_token
   * and instance_url. If either is absent, it is stored as null so that createPartnerConnection
   * reports the missing field with a ConnectionException.
   */
  protected void sendAuthorizationRequestAndParseResponse(String tokenEndpoint, String grantType, String jwtToken)
      throws IOException {

    // The request is sent as a UTF-8 form post and accepts compressed replies.
    Map<String, String> headers = new HashMap<>();
    headers.put("Content-Type", "application/x-www-form-urlencoded");
    headers.put("charset", "UTF-8");
    headers.put("Accept-Encoding", "gzip, deflate, sdch");
    NameValuePair[] nameValuePairs =
        new NameValuePair[] {new BasicNameValuePair("grant_type", grantType), new BasicNameValuePair("assertion", jwtToken)};

    // The timeouts come from the inherited hooks, which read the advanced params.
    HttpClientService httpClientService = new HttpClientService(getProxySettingsParams(), getConnectionTimeout(), getReadTimeout());
    InputStream responseStream = httpClientService.sendPost(tokenEndpoint, nameValuePairs, headers, null);
    // try-with-resources closes the reader and, with it, the response stream.
    try (InputStreamReader responseReader = new InputStreamReader(responseStream, Charset.forName("UTF-8"))) {
      JsonParser jsonParser = new JsonParser();
      // Gson's getAsJsonObject throws if the reply is not a JSON object, so an array or a
      // primitive reply fails here.
      JsonObject jsonObject = jsonParser.parse(responseReader).getAsJsonObject();

      setOAuth2AccessToken(jsonObject.has(ACCESS_TOKEN_PROPERTY) && !jsonObject.get(ACCESS_TOKEN_PROPERTY).isJsonNull()
          ? jsonObject.get(ACCESS_TOKEN_PROPERTY).getAsString() : null);
      setOAuth2instanceId(jsonObject.has(INSTANCE_URL_PROPERTY) && !jsonObject.get(INSTANCE_URL_PROPERTY).isJsonNull()
          ? jsonObject.get(INSTANCE_URL_PROPERTY).getAsString() : null);
    }
  }

  /**
   * Opens a keystore from one of three places. A name with an "http:" or "https:" scheme is read
   * from its URL. An absolute path is read from the file system. Any other name is looked up on
   * the context class loader, which returns null when nothing is found.
   */
  protected InputStream getKeyStoreResourceStream(final String keyStoreName)
      throws IOException, NoSuchAlgorithmException, KeyManagementException {
    final InputStream keyStoreStream;

    // Names starting with the "http:" or "https:" scheme are opened as a URL; anything else is a
    // local path or resource.
    if (!keyStoreName.startsWith(HTTP + ":") && !keyStoreName.startsWith(HTTPS + ":")) {
      Path filePath = Paths.get(keyStoreName);

      if (filePath.isAbsolute()) {
        keyStoreStream = new FileInputStream(keyStoreName);
      } else {
        keyStoreStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(keyStoreName);
      }
    } else {
      keyStoreStream = new URL(keyStoreName).openConnection().getInputStream();
    }

    return keyStoreStream;
  }

  public String getOAuth2AccessToken() {
    return oAuth2AccessToken;
  }

  public void setOAuth2AccessToken(String oAuth2AccessToken) {
    this.oAuth2AccessToken = oAuth2AccessToken;
  }

  /**
   * The session id is the OAuth access token, so the metadata and Apex clients use the same token.
   */
  @Override
  public String getSessionId() {
    return oAuth2AccessToken;
  }

  @Override
  public Double getApiVersion() {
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
  protected boolean isClearNullFields() {
    return oAuthAdvancedParams.isClearNullFields();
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

  public PartnerConnection getSalesforcePartnerConnection() {
    return salesforcePartnerConnection;
  }
}
