/*
 * Holds the settings for an OAuth-style connection: a consumer key, a key store and its password,
 * a principal and a token endpoint. Each one is an extension parameter with a getter and setter.
 * Placement orders 1 to 5 fix the order in which the runtime shows the fields.
 */
package org.mule.extension.salesforce.api.param;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Password;
import org.mule.runtime.extension.api.annotation.param.display.Placement;

public class OAuthParams {

  @Placement(order = 1)
  @Parameter
  public String consumerKey;

  @Placement(order = 2)
  @Parameter
  public String keyStore;

  /**
   * The Password annotation makes the runtime mask this value wherever it is displayed or typed.
   */
  @Placement(order = 3)
  @Password
  @Parameter
  public String storePassword;

  @Parameter
  @Placement(order = 4)
  private String principal;


  /**
   * This is the only optional field of the five. When it is left unset, the framework fills in the
   * default endpoint given in the annotation, so getTokenEndpoint is not null in that case.
   */
  @Placement(order = 5)
  @Parameter
  @Optional(defaultValue = "https://login.salesforce.com/services/oauth2/token")
  private String tokenEndpoint;

  public String getTokenEndpoint() {
    return tokenEndpoint;
  }

  public void setTokenEndpoint(String tokenEndpoint) {
    this.tokenEndpoint = tokenEndpoint;
  }

  public void setConsumerKey(String value) {
    this.consumerKey = value;
  }

  public String getConsumerKey() {
    return consumerKey;
  }

  public void setKeyStore(String value) {
    this.keyStore = value;
  }

  public String getKeyStore() {
    return keyStore;
  }

  public void setStorePassword(String value) {
    this.storePassword = value;
  }

  public String getStorePassword() {
    return storePassword;
  }

  public void setPrincipal(String value) {
    this.principal = value;
  }


  public String getPrincipal() {
    return principal;
  }


}
