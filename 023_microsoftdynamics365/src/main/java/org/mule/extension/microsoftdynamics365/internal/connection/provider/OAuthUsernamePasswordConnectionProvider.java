package org.mule.extension.microsoftdynamics365.internal.connection.provider;

import org.mule.extension.microsoftdynamics365.internal.connection.ConnectionUtil;
import org.mule.extension.microsoftdynamics365.internal.connection.Dynamics365Connection;
import org.mule.extension.microsoftdynamics365.internal.connection.DynamicsBatchClient;
import org.mule.extension.microsoftdynamics365.internal.connection.DynamicsClient;
import org.mule.extension.microsoftdynamics365.internal.params.OAuthAdvancedParams;
import org.mule.extension.microsoftdynamics365.internal.params.OAuthUserPassParams;
import org.mule.extension.microsoftdynamics365.internal.params.ProxySettingsParams;
import org.mule.extension.microsoftdynamics365.internal.service.connection.LoginService;
import org.mule.extension.microsoftdynamics365.internal.service.connection.LoginServiceImpl;
import org.mule.extension.microsoftdynamics365.internal.service.connection.util.AuthenticationContext;
import org.mule.extension.microsoftdynamics365.internal.service.connection.util.DynamicsHttpClientFactory;
import org.mule.extension.microsoftdynamics365.internal.utils.DynamicsUtils;
import org.mule.runtime.api.connection.CachedConnectionProvider;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Obtains a token with username and password when connecting, instead of through a browser
 * callback. The alias is the XML element name.
 */
@Alias("oauth-user-pass")
@DisplayName("OAuth Username Password")
public class OAuthUsernamePasswordConnectionProvider implements CachedConnectionProvider<Dynamics365Connection> {

  private static final Logger logger = LoggerFactory.getLogger(OAuthUsernamePasswordConnectionProvider.class);

  /**
   * Placement orders the groups Connection, Advanced, Proxy in the editor.
   */
  @ParameterGroup(name = "Connection")
  @Placement(order = 1)
  private OAuthUserPassParams oAuthUserPassParams;

  @ParameterGroup(name = "Advanced")
  @Placement(order = 2)
  private OAuthAdvancedParams oAuthAdvancedParams;

  @ParameterGroup(name = "Proxy")
  @Placement(order = 3)
  private ProxySettingsParams proxySettingsParams;

  @Override
  public Dynamics365Connection connect() throws ConnectionException {

    // Built before login so the token request also uses the configured timeouts and proxy.
    DynamicsHttpClientFactory dynamicsHttpClientFactory = new DynamicsHttpClientFactory(ConnectionUtil.prepareRequestConfig(oAuthAdvancedParams));

    if(ConnectionUtil.prepareProxyDetails(proxySettingsParams).isPresent()) {
      dynamicsHttpClientFactory.setProxyDetails(ConnectionUtil.prepareProxyDetails(proxySettingsParams).get());
    }

    LoginService loginService = new LoginServiceImpl(dynamicsHttpClientFactory);

    // Any login failure propagates out of connect, and no clients are created.
    AuthenticationContext authenticationContext = loginService.login(ConnectionUtil.buildOAuthRequest(oAuthUserPassParams));

    logger.info("Connection established!");
    // Both clients share the factory and carry the token obtained above in their default headers.
    DynamicsClient apiClient = new DynamicsClient(dynamicsHttpClientFactory, DynamicsUtils.getDefaultHeaders(authenticationContext.getAccessToken()));
    DynamicsBatchClient batchClient = new DynamicsBatchClient(dynamicsHttpClientFactory, DynamicsUtils.getDefaultHeaders(authenticationContext.getAccessToken()));

    return new Dynamics365Connection(apiClient, batchClient, authenticationContext);
  }

  /**
   * Clients and context hold nothing that needs closing.
   */
  @Override
  public void disconnect(Dynamics365Connection connection) {
    logger.debug("Nothing has to be done in order to close connection.");
  }

  /**
   * Same check as the authorization-code provider: all parts are present and the token has not
   * expired.
   */
  @Override
  public ConnectionValidationResult validate(Dynamics365Connection connection) {
    if (ConnectionUtil.isValid(connection)) {
      return ConnectionValidationResult.success();
    } else {
      return ConnectionValidationResult.failure("Connection is no longer valid", null);
    }

  }

  public void setOAuthUserPassParams(OAuthUserPassParams oAuthUserPassParams) {
    this.oAuthUserPassParams = oAuthUserPassParams;
  }

  public void setOAuthAdvancedParams(OAuthAdvancedParams oAuthAdvancedParams) {
    this.oAuthAdvancedParams = oAuthAdvancedParams;
  }

  public void setProxySettingsParams(ProxySettingsParams proxySettingsParams) {
    this.proxySettingsParams = proxySettingsParams;
  }

}
