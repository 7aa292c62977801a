/*
 * Connection for the OAuth authorization code grant. The token comes from the per-user
 * AuthorizationCodeState kept by the runtime, and expiry is reported with that user's resource
 * owner id.
 */
package org.mule.extension.microsoftdynamics365.internal.connection;

import org.mule.extension.microsoftdynamics365.internal.connection.util.DynamicsHttpClientFactory;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.extension.api.connectivity.oauth.AccessTokenExpiredException;
import org.mule.runtime.extension.api.connectivity.oauth.AuthorizationCodeState;

public class Dynamics365OAuthCodeGrantConnection extends Dynamics365Connection {

  private final AuthorizationCodeState oauth2State;

  public Dynamics365OAuthCodeGrantConnection(String endpoint, String version,
                                             DynamicsHttpClientFactory dynamicsHttpClientFactory,
                                             AuthorizationCodeState state)
          throws ConnectionException {
    super(endpoint, version, dynamicsHttpClientFactory);
    // Set before addAccessToken, so a token read through getAccessToken during construction sees
    // the state.
    oauth2State = state;
    addAccessToken();
  }


  @Override
  public void onAccessTokenExpiredException()
  {
    // Passing the resource owner id ties the expired token to that specific user, so the runtime
    // knows whose token to refresh.
    throw new AccessTokenExpiredException(oauth2State.getResourceOwnerId());
  }

  @Override
  public String getAccessToken()
  {
    return oauth2State.getAccessToken();
  }
}
