/*
 * Obtains an OAuth access token with the username-password grant before the connection is
 * authorized. onPreAuthorization builds an HTTP client from the inherited proxy and timeout
 * settings and wraps it in a LoginServiceImpl that parses JSON responses. It sends a
 * BasicAuthRequest carrying the consumer key and secret, the username, and the password with the
 * security token appended, to the token endpoint. The returned access token and instance URL are
 * stored in the inherited OAuth state for later connection creation.
 */
package org.mule.extension.salesforce.internal.connection.provider;

import com.sforce.soap.partner.PartnerConnection;

import org.apache.commons.lang3.StringUtils;
import org.mule.extension.salesforce.api.param.OAuthUserPassParams;
import org.mule.extension.salesforce.internal.connection.HttpClientService;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.service.connection.util.login.AuthenticationContext;
import org.mule.extension.salesforce.internal.service.connection.util.login.BasicAuthRequest;
import org.mule.extension.salesforce.internal.service.connection.util.login.LoginService;
import org.mule.extension.salesforce.internal.service.connection.util.login.LoginServiceImpl;
import org.mule.extension.salesforce.internal.service.connection.util.login.exception.LoginException;
import org.mule.extension.salesforce.internal.service.transport.transformer.JsonInputStreamToMap;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.PoolingConnectionProvider;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;

@Alias("oauth-user-pass")
@DisplayName("OAuth Username Password")
public class OAuthUserPassConnectionProvider extends AbstractOAuthConnectionProvider implements PoolingConnectionProvider<SOAPConnection> {

  @ParameterGroup(name = "Connection")
  @Placement(order = 1)
  private OAuthUserPassParams oAuthUserPassParams;

  @Override
  public void onPreAuthorization() throws ConnectionException {
    try {
      // A fresh HTTP client and login service are built on every call, so changes to proxy or
      // timeout settings take effect at the next authorization. A null advanced-parameter group
      // throws NullPointerException here, which is caught as a RuntimeException.
      LoginService loginService =
          new LoginServiceImpl(new HttpClientService(getProxySettingsParams(),
                                                     getoAuthAdvancedParams().getConnectionTimeout(),
                                                     getoAuthAdvancedParams().getReadTimeout()),
                               new JsonInputStreamToMap());

      BasicAuthRequest buildBasicAuthRequest = new BasicAuthRequest();
      buildBasicAuthRequest.setClientId(oAuthUserPassParams.getConsumerKey());
      buildBasicAuthRequest.setClientSecret(oAuthUserPassParams.getConsumerSecret());
      buildBasicAuthRequest.setUrl(oAuthUserPassParams.getTokenEndpoint());
      buildBasicAuthRequest.setUsername(oAuthUserPassParams.getUsername());
      // commons-lang3 defaultString maps a null token to "", so with no token the password is sent
      // unchanged.
      buildBasicAuthRequest
          .setPassword(oAuthUserPassParams.getPassword() + StringUtils.defaultString(oAuthUserPassParams.getSecurityToken()));

      // A rejected or failed login surfaces as a LoginException and is converted to a
      // ConnectionException below.
      AuthenticationContext authenticationContext = loginService.login(buildBasicAuthRequest);

      // Both values from the same login response are stored together, keeping the token and the
      // instance it belongs to consistent.
      setOAuth2AccessToken(authenticationContext.getAccessToken());
      setOAuth2instanceId(authenticationContext.getInstanceUrl());
    } catch (RuntimeException | LoginException e) {
      throw new ConnectionException("Failed establishing connection with salesforce", e);
    }
  }

  @Override
  protected String getUsername(PartnerConnection partnerConnection) {
    // Returns the configured username directly, without querying the connection.
    return oAuthUserPassParams.getUsername();
  }

  public void setoAuthUserPassParams(OAuthUserPassParams oAuthUserPassParams) {
    this.oAuthUserPassParams = oAuthUserPassParams;
  }
}
