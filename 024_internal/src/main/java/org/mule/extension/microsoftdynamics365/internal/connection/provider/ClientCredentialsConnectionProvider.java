/*
 * Supplies Dynamics 365 connections for the OAuth client credentials grant, and the Mule runtime
 * caches them because this is a CachedConnectionProvider. connect combines the endpoint, the
 * advanced and proxy parameter groups and the token state into a
 * Dynamics365ClientCredentialsConnection. disconnect and validate hand the work to the connection
 * itself.
 */
package org.mule.extension.microsoftdynamics365.internal.connection.provider;

import org.mule.extension.microsoftdynamics365.internal.connection.Dynamics365ClientCredentialsConnection;
import org.mule.extension.microsoftdynamics365.internal.connection.Dynamics365Connection;
import org.mule.extension.microsoftdynamics365.internal.connection.util.DynamicsHttpClientFactory;
import org.mule.extension.microsoftdynamics365.internal.params.OAuthAdvancedParams;
import org.mule.extension.microsoftdynamics365.internal.params.ProxySettingsParams;
import org.mule.runtime.api.connection.CachedConnectionProvider;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.connectivity.oauth.ClientCredentials;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.connectivity.oauth.ClientCredentialsState;

/**
 * Client credentials grant: the runtime gets the token and hands it over in the state before connect is called.
 */
@Alias("oauth-client-credentials")
@DisplayName("OAuth Client Credentials")
@ClientCredentials(tokenUrl = "https://login.microsoftonline.com/common/oauth2/token")
public class ClientCredentialsConnectionProvider implements CachedConnectionProvider<Dynamics365Connection> {

  /**
   * The address of the Dynamics 365 instance, e.g. https://example.crm.dynamics.com
   */
  @Parameter
  @Placement(order = 1)
  private String endpoint;

  /**
   * Also supplies the API version read in connect, so connect needs this group set.
   */
  @ParameterGroup(name = "Advanced")
  @Placement(order = 2)
  private OAuthAdvancedParams oAuthAdvancedParams;

  @ParameterGroup(name = "Proxy")
  @Placement(order = 3)
  private ProxySettingsParams proxySettingsParams;

  /**
   * Passed unchanged to each connection that connect builds, so they all share the same state
   * object.
   */
  private ClientCredentialsState state;

  @Override
  public Dynamics365Connection connect() throws ConnectionException {
    // Creates a new HTTP client factory on every connect call.
    DynamicsHttpClientFactory dynamicsHttpClientFactory = new DynamicsHttpClientFactory(oAuthAdvancedParams, proxySettingsParams);
    return new Dynamics365ClientCredentialsConnection(endpoint, oAuthAdvancedParams.getApiVersion(), dynamicsHttpClientFactory,
                                                      state);
  }

  @Override
  public void disconnect(Dynamics365Connection connection) {
    connection.disconnect();
  }

  /**
   * Turns any Exception from the connection's check into a failure result instead of throwing. For
   * example, an exception with message "expired" yields "Connection is no longer valid: expired"
   * with the exception attached. Errors still propagate.
   */
  @Override
  public ConnectionValidationResult validate(Dynamics365Connection connection) {
    try {
      connection.validate();
      return ConnectionValidationResult.success();
    } catch (Exception e) {
      return ConnectionValidationResult.failure("Connection is no longer valid: " + e.getMessage(), e);
    }
  }
}
