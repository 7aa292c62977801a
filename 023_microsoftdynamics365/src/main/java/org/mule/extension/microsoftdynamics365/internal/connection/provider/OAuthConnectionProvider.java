/*
 * Builds connections through the OAuth authorization-code flow. The runtime runs the flow against
 * the fixed login endpoints, fills state with the tokens and sets endpoint from the token
 * response. connect then wraps these together with an HTTP client factory built from the advanced
 * and proxy settings. As a cached provider, its connections are reused, and validate decides when
 * one must be rebuilt; disconnect has nothing to free.
 */
package org.mule.extension.microsoftdynamics365.internal.connection.provider;

import java.text.MessageFormat;

import org.mule.extension.microsoftdynamics365.internal.connection.Dynamics365Connection;
import org.mule.extension.microsoftdynamics365.internal.connection.Dynamics365OAuthCodeGrantConnection;
import org.mule.extension.microsoftdynamics365.internal.connection.util.DynamicsHttpClientFactory;
import org.mule.extension.microsoftdynamics365.internal.params.OAuthAdvancedParams;
import org.mule.extension.microsoftdynamics365.internal.params.ProxySettingsParams;
import org.mule.runtime.api.connection.CachedConnectionProvider;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.extension.api.annotation.connectivity.oauth.AuthorizationCode;
import org.mule.runtime.extension.api.annotation.connectivity.oauth.OAuthCallbackValue;
import org.mule.runtime.extension.api.annotation.connectivity.oauth.OAuthParameter;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.connectivity.oauth.AuthorizationCodeState;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AuthorizationCode( authorizationUrl = "https://login.microsoftonline.com/oauth2/authorize",
                    accessTokenUrl = "https://login.microsoftonline.com/oauth2/token")
public class OAuthConnectionProvider implements CachedConnectionProvider<Dynamics365Connection> {

  /**
   * The {0} slot takes the missing field's name, giving "Could not extract field accessToken".
   */
  private static final String COULD_NOT_EXTRACT_FIELD = "Could not extract field {0}";
  private static final Logger logger = LoggerFactory.getLogger(OAuthConnectionProvider.class);

  @ParameterGroup(name = "Advanced")
  private OAuthAdvancedParams oAuthAdvancedParams;

  @ParameterGroup(name = "Proxy")
  private ProxySettingsParams proxySettingsParams;

  /**
   * Sent as scope in the authorization request; openid when left unset.
   */
  @OAuthParameter(requestAlias = "scope")
  @Optional(defaultValue = "openid")
  private String scope;

  /**
   * Required, and sent as resource in the authorization request.
   */
  @OAuthParameter(requestAlias = "resource")
  private String resource;

  @OAuthParameter
  @Optional(defaultValue = "query")
  private String responseType;

  /**
   * Filled from the resource in the token response rather than from the resource parameter;
   * connect passes it to the connection as its endpoint.
   */
  @OAuthCallbackValue(expression = "#[payload.resource]")
  private String endpoint;

  /**
   * Set by the runtime once authorization completes; each connect reads the access token from it.
   */
  private AuthorizationCodeState state;

  @Override
  public Dynamics365Connection connect() throws ConnectionException {
    // Without an access token, no connection is built, and the failure message names accessToken.
    if (state.getAccessToken() == null) {
      throw new ConnectionException(MessageFormat.format(COULD_NOT_EXTRACT_FIELD, "accessToken"));
    }

    logger.info("Connection established!");

    // Each connect builds a fresh factory from the current advanced and proxy settings.
    DynamicsHttpClientFactory dynamicsHttpClientFactory = new DynamicsHttpClientFactory(oAuthAdvancedParams, proxySettingsParams);
    // The connection receives the whole authorization state, not just the token string.
    return new Dynamics365OAuthCodeGrantConnection(endpoint, oAuthAdvancedParams.getApiVersion(), dynamicsHttpClientFactory, state);

  }

  @Override
  public void disconnect(Dynamics365Connection connection) {
    logger.debug("Nothing has to be done in order to close connection.");
  }

  /**
   * Fails when the service refuses a plain request with the connection's token.
   */
  @Override
  public ConnectionValidationResult validate(Dynamics365Connection connection) {
    // Exceptions of any kind become a failure result that carries their message, so validate
    // itself does not throw them.
    try {
      connection.validate();
      return ConnectionValidationResult.success();
    } catch (Exception e) {
      return ConnectionValidationResult.failure("Connection is no longer valid: " + e.getMessage(), e);
    }
  }

  public OAuthAdvancedParams getOAuthAdvancedParams() {
    return oAuthAdvancedParams;
  }

  public void setOAuthAdvancedParams(OAuthAdvancedParams oAuthAdvancedParams) {
    this.oAuthAdvancedParams = oAuthAdvancedParams;
  }

  public ProxySettingsParams getProxySettingsParams() {
    return proxySettingsParams;
  }

  public void setProxySettingsParams(ProxySettingsParams proxySettingsParams) {
    this.proxySettingsParams = proxySettingsParams;
  }

  public String getScope() {
    return scope;
  }

  public void setScope(String scope) {
    this.scope = scope;
  }

  public String getResource() {
    return resource;
  }

  public void setResource(String resource) {
    this.resource = resource;
  }

  public String getResponseType() {
    return responseType;
  }

  public void setResponseType(String responseType) {
    this.responseType = responseType;
  }

  public String getEndpoint() {
    return endpoint;
  }

  public void setEndpoint(String endpoint) {
    this.endpoint = endpoint;
  }

  public AuthorizationCodeState getState() {
    return state;
  }

  /**
   * Existing connections keep the state object they were given; a replacement here affects only
   * later connect calls.
   */
  public void setState(AuthorizationCodeState state) {
    this.state = state;
  }

}
