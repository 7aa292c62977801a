/*
 * Holds the values for an OAuth 2 connection: the user name and endpoint are plain strings set
 * directly, timeouts and client id are read from the advanced parameters, and the OAuth2Params
 * object is only stored and handed back. getUrl returns the endpoint, so the URL is null until
 * setEndpoint runs.
 */
package org.mule.extension.salesforce.api.param.bundle;

import org.mule.extension.salesforce.api.param.OAuth2Params;
import org.mule.extension.salesforce.api.param.OAuthAdvancedParams;

public class OAuth2ParamBundle extends ParamsBundle {

  private String userName;
  private String endpoint;
  private OAuth2Params oAuth2Params;
  private OAuthAdvancedParams connectionAdvancedParams;

  @Override
  public String getUserName() {
    return userName;
  }

  @Override
  public Integer getConnectionTimeout() {
    // The timeout and client id getters here all guard against an unset advanced-parameter holder
    // and return null instead of failing.
    return connectionAdvancedParams != null ? connectionAdvancedParams.getConnectionTimeout() : null;
  }

  @Override
  public Integer getReadTimeout() {
    return connectionAdvancedParams != null ? connectionAdvancedParams.getReadTimeout() : null;
  }

  @Override
  public String getUrl() {
    return endpoint;
  }

  @Override
  public String getClientId() {
    return connectionAdvancedParams != null ? connectionAdvancedParams.getClientId() : null;
  }

  public OAuth2Params getoAuth2Params() {
    return oAuth2Params;
  }

  public void setoAuth2Params(OAuth2Params oAuth2Params) {
    this.oAuth2Params = oAuth2Params;
  }

  public OAuthAdvancedParams getConnectionAdvancedParams() {
    return connectionAdvancedParams;
  }

  public void setConnectionAdvancedParams(OAuthAdvancedParams connectionAdvancedParams) {
    this.connectionAdvancedParams = connectionAdvancedParams;
  }

  public void setEndpoint(String endpoint) {
    this.endpoint = endpoint;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

}
