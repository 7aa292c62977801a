/*
 * Holds the settings for an OAuth connection: a consumer key, a keystore file path and its
 * password, the principal, and a token endpoint. Only the endpoint is optional, and it falls back
 * to the Salesforce login token endpoint when left unset. The accessors store and return each
 * value unchanged.
 */
package org.mule.extension.salesforce.api.param;

import org.mule.runtime.api.meta.model.display.PathModel;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Password;
import org.mule.runtime.extension.api.annotation.param.display.Path;
import org.mule.runtime.extension.api.annotation.param.display.Placement;

public class OAuthParams {

  @Parameter
  @Placement(order = 1)
  private String consumerKey;

  /**
   * The tooling offers this as a file path, but the class keeps it as a plain string and never
   * opens or checks it.
   */
  @Parameter
  @Placement(order = 2)
  @Path(type = PathModel.Type.FILE)
  private String keyStore;

  /**
   * Marked as a password so the tooling masks it, though the getter still returns the plain text.
   */
  @Parameter
  @Placement(order = 3)
  @Password
  private String storePassword;

  @Parameter
  @Placement(order = 4)
  private String principal;

  @Parameter
  @Optional(defaultValue = "https://login.salesforce.com/services/oauth2/token")
  @Placement(order = 5)
  private String tokenEndpoint;

  public String getTokenEndpoint() {
    return tokenEndpoint;
  }

  /**
   * Sets an alternative token endpoint URL.
   */
  public void setTokenEndpoint(String tokenEndpoint) {
    this.tokenEndpoint = tokenEndpoint;
  }

  public void setConsumerKey(String value) {
    consumerKey = value;
  }

  public String getConsumerKey() {
    return consumerKey;
  }

  public void setKeyStore(String value) {
    keyStore = value;
  }

  public String getKeyStore() {
    return keyStore;
  }

  public void setStorePassword(String value) {
    storePassword = value;
  }

  public String getStorePassword() {
    return storePassword;
  }

  public void setPrincipal(String value) {
    principal = value;
  }

  public String getPrincipal() {
    return principal;
  }
}
