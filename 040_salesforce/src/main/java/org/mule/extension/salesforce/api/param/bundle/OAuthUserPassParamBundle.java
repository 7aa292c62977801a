/*
 * Adapts OAuth username-password settings to ParamsBundle: the user name and the token endpoint,
 * which serves as the URL, come from OAuthUserPassParams, and timeouts and client id come from the
 * advanced parameters.
 */
package org.mule.extension.salesforce.api.param.bundle;

import org.mule.extension.salesforce.api.param.OAuthAdvancedParams;
import org.mule.extension.salesforce.api.param.OAuthUserPassParams;

public class OAuthUserPassParamBundle extends ParamsBundle {

  private OAuthUserPassParams oAuthUserPassParams;
  private OAuthAdvancedParams connectionAdvancedParams;

  /**
   * This setter and setOAuthUserPassParams below write the same field, so either spelling fills
   * the bundle.
   */
  public void setoAuthUserPassParams(OAuthUserPassParams oAuthUserPassParams) {
    this.oAuthUserPassParams = oAuthUserPassParams;
  }

  public OAuthUserPassParams getoAuthUserPassParams() {
    return oAuthUserPassParams;
  }

  public void setOAuthUserPassParams(OAuthUserPassParams oAuthUserPassParams) {
    this.oAuthUserPassParams = oAuthUserPassParams;
  }

  @Override
  public String getUserName() {
    // Requires the user/password parameters to be set first; getUrl reads them the same way.
    return oAuthUserPassParams.getUsername();
  }

  public OAuthAdvancedParams getConnectionAdvancedParams() {
    return connectionAdvancedParams;
  }

  public void setConnectionAdvancedParams(OAuthAdvancedParams connectionAdvancedParams) {
    this.connectionAdvancedParams = connectionAdvancedParams;
  }

  @Override
  public Integer getConnectionTimeout() {
    // Both timeouts need setConnectionAdvancedParams beforehand; only getClientId tolerates an
    // unset holder, by returning null.
    return connectionAdvancedParams.getConnectionTimeout();
  }

  @Override
  public Integer getReadTimeout() {
    return connectionAdvancedParams.getReadTimeout();
  }

  @Override
  public String getUrl() {
    return oAuthUserPassParams.getTokenEndpoint();
  }

  @Override
  public String getClientId() {
    return connectionAdvancedParams != null ? connectionAdvancedParams.getClientId() : null;
  }

}
