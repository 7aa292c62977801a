/*
 * Collects the credentials and server address for a basic-auth LDAP connection, ordered in the UI
 * by their Placement values. The Principal DN and the URL are required, while the password and the
 * authentication string are optional. With no default set, either optional one can be null.
 */
package org.mule.extension.ldap.api.parameters;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Password;
import org.mule.runtime.extension.api.annotation.param.display.Placement;

public class BasicAuthParameterGroup {

  @Parameter
  @Placement(order = 1)
  @DisplayName("Principal DN")
  private String authDn;

  /**
   * Marked Password so the UI masks it. Because it is Optional with no default, getAuthPassword
   * can return null, and readers must allow for that.
   */
  @Parameter
  @Placement(order = 2)
  @Password
  @Optional
  @DisplayName("Password")
  private String authPassword;

  /**
   * No default value, so getAuthentication returns null when this is left unset.
   */
  @Parameter
  @Optional
  @Placement(order = 3)
  private String authentication;

  @Parameter
  @Placement(order = 4)
  @DisplayName("URL")
  private String url;

  public String getAuthDn() {
    return authDn;
  }

  public String getAuthPassword() {
    return authPassword;
  }

  public String getAuthentication() {
    return authentication;
  }

  public String getUrl() {
    return url;
  }

  public void setAuthDn(String authDn) {
    this.authDn = authDn;
  }

  public void setAuthPassword(String authPassword) {
    this.authPassword = authPassword;
  }

  public void setAuthentication(String authentication) {
    this.authentication = authentication;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  /**
   * Equality and hashing are Object identity, not a comparison of the four fields.
   */
  @Override
  public int hashCode() {
    return super.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    return super.equals(obj);
  }
}
