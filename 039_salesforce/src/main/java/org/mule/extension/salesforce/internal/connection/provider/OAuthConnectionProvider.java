/*
 * Authorization code OAuth provider. The runtime's OAuth dance supplies authorizationCodeState,
 * and instanceId is filled from the instance_url field of the token response. onPreAuthorization
 * copies the access token and instance URL into the inherited OAuth state, so the state must be
 * set before it runs. getUsername asks the live connection for its user info and maps it to obtain
 * the user id.
 */
package org.mule.extension.salesforce.internal.connection.provider;

import com.sforce.soap.partner.PartnerConnection;

import org.mule.extension.salesforce.api.param.OAuth2Params;
import org.mule.extension.salesforce.api.utility.GetUserInfoResult;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.mapping.factory.MapperFactory;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.PoolingConnectionProvider;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.connectivity.oauth.AuthorizationCode;
import org.mule.runtime.extension.api.annotation.connectivity.oauth.OAuthCallbackValue;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.connectivity.oauth.AuthorizationCodeState;

/**
 * Authorization code OAuth credentials provider.
 */
@AuthorizationCode(authorizationUrl = "https://login.salesforce.com/services/oauth2/authorize",
    accessTokenUrl = "https://login.salesforce.com/services/oauth2/token")
@Alias("config-with-oauth")
@DisplayName("OAuth v2.0")
public class OAuthConnectionProvider extends AbstractOAuthConnectionProvider implements PoolingConnectionProvider<SOAPConnection> {

  @ParameterGroup(name = "Connection")
  @Placement(order = 1)
  private OAuth2Params oAuth2Params;

  /**
   * Holds the instance URL taken from the token response payload, despite the field's name.
   */
  @OAuthCallbackValue(expression = "#[payload.instance_url]")
  private String instanceId;

  private AuthorizationCodeState authorizationCodeState;

  @Override
  public void onPreAuthorization() throws ConnectionException {
    try {
      // If the authorization state has not been set, this line throws NullPointerException, which
      // is wrapped as a ConnectionException.
      setOAuth2AccessToken(authorizationCodeState.getAccessToken());
      setOAuth2instanceId(this.instanceId);
    } catch (Exception e) {
      throw new ConnectionException("Failed establishing connection with salesforce", e);
    }
  }

  @Override
  protected String getUsername(PartnerConnection partnerConnection) throws ConnectionException {
    try {
      // Unlike the other providers, this returns the Salesforce user id rather than a login name.
      // It costs a remote getUserInfo call each time, and the result is converted with the Dozer
      // mapper.
      return MapperFactory.dozerMapper().map(partnerConnection.getUserInfo(), GetUserInfoResult.class).getUserId();
    } catch (com.sforce.ws.ConnectionException e) {
      throw new ConnectionException("Failed establishing connection with salesforce", e);
    }
  }

  public AuthorizationCodeState getAuthorizationCodeState() {
    return authorizationCodeState;
  }

  public void setAuthorizationCodeState(AuthorizationCodeState state) {
    this.authorizationCodeState = state;
  }

  public OAuth2Params getoAuth2Params() {
    return oAuth2Params;
  }

  public void setoAuth2Params(OAuth2Params oAuth2Params) {
    this.oAuth2Params = oAuth2Params;
  }
}
