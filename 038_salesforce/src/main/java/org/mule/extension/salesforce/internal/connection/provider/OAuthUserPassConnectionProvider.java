/*
 * Deprecated pooling provider for the OAuth username-password grant. onPreAuthorization passes the
 * configured credentials to the shared grant logic in the parent class, and getUsername returns
 * the configured username without querying the server.
 */
package org.mule.extension.salesforce.internal.connection.provider;

import com.sforce.soap.partner.PartnerConnection;

import org.mule.extension.salesforce.api.param.OAuthUserPassParams;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;

@Alias("oauth-user-pass")
@DisplayName("OAuth Username Password (Deprecated)")
public class OAuthUserPassConnectionProvider extends AbstractPoolingOauthConnectionProvider {

  @ParameterGroup(name = "Connection")
  @Placement(order = 1)
  private OAuthUserPassParams oAuthUserPassParams;

  @Override
  public void onPreAuthorization() throws ConnectionException {
    super.oauthUserPassPreAuthorization(oAuthUserPassParams);
  }

  @Override
  protected String getUsername(PartnerConnection partnerConnection) {
    return oAuthUserPassParams.getUsername();
  }

  /**
   * Lets the parameter group be assigned directly, in addition to runtime injection.
   */
  public void setoAuthUserPassParams(OAuthUserPassParams oAuthUserPassParams) {
    this.oAuthUserPassParams = oAuthUserPassParams;
  }
}
