/*
 * Adapts OAuth token-bearer settings to ParamsBundle: the principal serves as the user name and
 * the token endpoint as the URL, both taken from OAuthParams, while timeouts and client id come
 * from the advanced parameters.
 */
package org.mule.extension.salesforce.api.param.bundle;

import org.mule.extension.salesforce.api.param.OAuthAdvancedParams;
import org.mule.extension.salesforce.api.param.OAuthParams;

public class OAuthTokenBearerParamBundle extends ParamsBundle {

  private OAuthParams oauthParams;
  
  private OAuthAdvancedParams connectionAdvancedParams;

  public OAuthParams getOauthParams() {
    return oauthParams;
  }

  public void setOauthParams(OAuthParams oauthParams) {
    this.oauthParams = oauthParams;
  }

  public OAuthAdvancedParams getConnectionAdvancedParams() {
    return connectionAdvancedParams;
  }

  public void setConnectionAdvancedParams(OAuthAdvancedParams connectionAdvancedParams) {
    this.connectionAdvancedParams = connectionAdvancedParams;
  }

  @Override
  public String getUserName() {
    // Needs setOauthParams to have run first; getUrl has the same requirement.
    return oauthParams.getPrincipal();
  }

  @Override
  public Integer getConnectionTimeout() {
    // The timeouts read the advanced parameters without a null check, whereas getClientId returns
    // null when they are absent.
    return connectionAdvancedParams.getConnectionTimeout();
  }

  @Override
  public Integer getReadTimeout() {
    return connectionAdvancedParams.getReadTimeout();
  }
  
  @Override
  public String getUrl() {
    return oauthParams.getTokenEndpoint();
  }
  
  @Override
  public String getClientId() {
    return connectionAdvancedParams != null ? connectionAdvancedParams.getClientId() : null;
  }

}
