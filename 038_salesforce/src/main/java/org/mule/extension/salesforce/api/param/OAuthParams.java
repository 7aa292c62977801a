/*
 * Holds the credentials for an OAuth connection: a consumer key, a keystore file path with its
 * password, a principal and a token endpoint, all injected by the Mule SDK into the fields. The
 * first four lack @Optional, so the runtime requires them.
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
  @Parameter
  @Placement(order = 2)
  @Path(type = PathModel.Type.FILE)
  private String keyStore;
  @Parameter
  @Placement(order = 3)
  @Password
  private String storePassword;
  @Parameter
  @Placement(order = 4)
  private String principal;
  /**
   * Only this field is optional. Its default is the Salesforce login token URL, and a bare
   * instance leaves it null.
   */
  @Parameter
  @Optional(defaultValue = "https://login.salesforce.com/services/oauth2/token")
  @Placement(order = 5)
  private String tokenEndpoint;

  public String getTokenEndpoint() {
    return tokenEndpoint;
  }

  public void setTokenEndpoint(String tokenEndpoint) {
    this.tokenEndpoint = tokenEndpoint;
  }

  public String getConsumerKey() {
    return consumerKey;
  }

  public void setConsumerKey(String value) {
    this.consumerKey = value;
  }

  public String getKeyStore() {
    return keyStore;
  }

  public void setKeyStore(String value) {
    this.keyStore = value;
  }

  public String getStorePassword() {
    return storePassword;
  }

  public void setStorePassword(String value) {
    this.storePassword = value;
  }

  public String getPrincipal() {
    return principal;
  }

  public void setPrincipal(String value) {
    this.principal = value;
  }
}
