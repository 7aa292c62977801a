/*
 * Supplies pooled SOAPConnection objects for the authorization-code OAuth flow declared on the
 * class. Its three regular expressions pull the access token, the expiry and the refresh token out
 * of the token response text. For example, from "access_token" : "abc" the first one captures abc,
 * stopping at the closing quote. The expiry expression needs a comma after the number, so
 * "expires_in": 3600, yields 3600. Each connect call packs the three parameter groups into a new
 * OAuth2ParamBundle and hands the current authorization state to the shared service. It then asks
 * the service for a session and copies the session's handles onto a new SOAPConnection.
 */
package org.mule.extension.salesforce.internal.connection.provider;

import org.mule.extension.salesforce.api.param.OAuth2Params;
import org.mule.extension.salesforce.api.param.OAuthAdvancedParams;
import org.mule.extension.salesforce.api.param.ProxySettingsParams;
import org.mule.extension.salesforce.api.param.bundle.OAuth2ParamBundle;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.service.connection.SalesForceConnectionDTO;
import org.mule.extension.salesforce.internal.service.connection.oauth.OAuthConnectionService;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.api.connection.PoolingConnectionProvider;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.connectivity.oauth.AuthorizationCode;
import org.mule.runtime.extension.api.annotation.connectivity.oauth.OAuthCallbackValue;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.connectivity.oauth.AuthorizationCodeState;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Disable mule-correct-access-modifiers
@AuthorizationCode(authorizationUrl = "https://login.salesforce.com/services/oauth2/authorize",
                   accessTokenUrl = "https://login.salesforce.com/services/oauth2/token",
                   accessTokenExpr = "\"access_token\"\\s*:\\s*\"([^&]+?)\"",
                   expirationExpr = "\"expires_in\"\\s*:\\s*([^&]+?),",
                   refreshTokenExpr = "\"refresh_token\"\\s*:\\s*\"([^&]+?)\"")
@Alias("config-with-oauth")
@DisplayName("OAuth v2.0")
@SuppressWarnings("squid:S1133")
public class OAuthConnectionProvider implements PoolingConnectionProvider<SOAPConnection> {

  private static final Logger logger = LoggerFactory.getLogger(OAuthConnectionProvider.class);
  /**
   * The Connection parameters that will be used to connect with the API
   **/
  @ParameterGroup(name = "Connection")
  @Placement(order = 1)
  private OAuth2Params oAuth2Params;

  /**
   * The Connection advanced parameters that will be used to customize the connection
   **/
  @ParameterGroup(name = "Advanced")
  @Placement(order = 2)
  private OAuthAdvancedParams oAuthAdvancedParams;

  /**
   * The Connection proxy settings parameters that will be used to customize the proxy connection to the API
   **/
  @ParameterGroup(name = "Proxy")
  @Placement(order = 4)
  private ProxySettingsParams proxySettingsParams;

  /**
   * The runtime evaluates this expression against the token response payload and stores its
   * instance_url value in this field.
   */
  @OAuthCallbackValue(expression = "#[payload.instance_url]")
  private String instanceId;

  /**
   * Filled the same way, from the id field of the token response payload.
   */
  @OAuthCallbackValue(expression = "#[payload.id]")
  private String userId;

  /**
   * In the Mule SDK, a field of this type in an authorization-code provider is injected by the
   * runtime. The setter below can also assign it directly. connect forwards whatever it holds at
   * call time.
   */
  private AuthorizationCodeState authorizationCodeState;

  /**
   * One instance serves every connect call. The authorization state is stored on it, not in the
   * bundle.
   */
  private OAuthConnectionService oAuthConnectionService;

  public OAuthConnectionProvider(){
    oAuthConnectionService = new OAuthConnectionService();
  }
  
  @Override
  public SOAPConnection connect()
      throws ConnectionException {
    OAuth2ParamBundle paramBundle = new OAuth2ParamBundle();
    paramBundle.setoAuth2Params(oAuth2Params);
    paramBundle.setConnectionAdvancedParams(oAuthAdvancedParams);
    paramBundle.setProxySettingsParams(proxySettingsParams);
    // Set before connect because this setter is the only way the state reaches the service. Since
    // the service is shared, each call replaces the state left by the previous one.
    oAuthConnectionService.setAuthorizationCodeState(authorizationCodeState);
    // A failure here ends the call before any SOAPConnection exists. The state set just above
    // stays on the service.
    SalesForceConnectionDTO session = oAuthConnectionService.connect(paramBundle);
    // The connection keeps a reference to this provider and to the bundle, so later code can tell
    // which provider and parameters produced it.
    SOAPConnection soapConnection = new SOAPConnection(this, paramBundle, session.getPartnerConnection());
    soapConnection.setBulkConnection(session.getBulkConnection());
    soapConnection.setApiVersion(session.getApiVersion());
    soapConnection.setParamsBundle(paramBundle);
    soapConnection.setMetadataConnection(session.getMetadataConnection());
    soapConnection.setApexClient(session.getApexClient());
    logger.info("Connection established.");
    return soapConnection;
  }

  @Override
  public void disconnect(SOAPConnection connection) {
    // Only logs. No token is revoked and nothing on the connection is released here.
    logger.warn("Disconnect will be automatically performed by server. All good!");
  }

  @Override
  public ConnectionValidationResult validate(SOAPConnection connection) {
    // Validity comes only from SOAPConnection.isValid. A failure carries this message and a null
    // cause.
    if (connection.isValid()) {
      return ConnectionValidationResult.success();
    }
    return ConnectionValidationResult.failure("Connection is no longer valid", null);
  }

  /**
   * These accessors read or replace the state and the parameter groups outside the runtime's
   * injection. A new value matters only at the next connect, which reads the fields each time.
   */
  public AuthorizationCodeState getAuthorizationCodeState() {
    return authorizationCodeState;
  }

  public void setAuthorizationCodeState(AuthorizationCodeState authorizationCodeState) {
    this.authorizationCodeState = authorizationCodeState;
  }

  public OAuth2Params getoAuth2Params() {
    return oAuth2Params;
  }

  public void setoAuth2Params(OAuth2Params oAuth2Params) {
    this.oAuth2Params = oAuth2Params;
  }

  public OAuthAdvancedParams getoAuthAdvancedParams() {
    return oAuthAdvancedParams;
  }

  public void setoAuthAdvancedParams(OAuthAdvancedParams oAuthAdvancedParams) {
    this.oAuthAdvancedParams = oAuthAdvancedParams;
  }

  public ProxySettingsParams getProxySettingsParams() {
    return proxySettingsParams;
  }

  public void setProxySettingsParams(ProxySettingsParams proxySettingsParams) {
    this.proxySettingsParams = proxySettingsParams;
  }
}
