/*
 * Holds five strings for an OAuth connection: a consumer key, a key store file and its password, a
 * principal, and a token endpoint. The fields appear in order 1 to 5. equals and hashCode compare
 * all five strings, the password included.
 */
package org.mule.extension.salesforce.api.param;

import java.util.Objects;

import org.mule.runtime.api.meta.model.display.PathModel;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Example;
import org.mule.runtime.extension.api.annotation.param.display.Password;
import org.mule.runtime.extension.api.annotation.param.display.Path;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

public class OAuthParams {

  @Parameter
  @Placement(order = 1)
  private String consumerKey;

  @Parameter
  @Placement(order = 2)
  @Path(type = PathModel.Type.FILE)
  @Example("keyStoreFile.jks")
  private String keyStore;

  @Parameter
  @Placement(order = 3)
  @Password
  private String storePassword;

  @Parameter
  @Placement(order = 4)
  private String principal;

  /**
   * The only optional field here; when it is left unset, the declared default token URL is used.
   */
  @Parameter
  @Placement(order = 5)
  @Summary("URL pointing to the server responsible for providing the authentication token")
  @Example("https://host:port/other1/other2")
  @Optional(defaultValue = "https://login.salesforce.com/services/oauth2/token")
  private String tokenEndpoint;

  public String getTokenEndpoint() {
    return tokenEndpoint;
  }

  public void setTokenEndpoint(String value) {
    tokenEndpoint = value;
  }

  public String getConsumerKey() {
    return consumerKey;
  }

  public void setConsumerKey(String value) {
    consumerKey = value;
  }

  public String getKeyStore() {
    return keyStore;
  }

  public void setKeyStore(String value) {
    keyStore = value;
  }

  public String getStorePassword() {
    return storePassword;
  }

  public void setStorePassword(String value) {
    storePassword = value;
  }

  public String getPrincipal() {
    return principal;
  }

  public void setPrincipal(String value) {
    principal = value;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    OAuthParams that = (OAuthParams) o;
    return Objects.equals(consumerKey, that.consumerKey) && Objects.equals(keyStore, that.keyStore)
        && Objects.equals(storePassword, that.storePassword) && Objects.equals(principal, that.principal)
        && Objects.equals(tokenEndpoint, that.tokenEndpoint);
  }

  @Override
  public int hashCode() {
    return Objects.hash(consumerKey, keyStore, storePassword, principal, tokenEndpoint);
  }
}
