/*
 * Holds, as plain mutable fields with no checks, the client id and secret, the username and
 * password, and the token endpoint URL of a username-password OAuth token request.
 */
package org.mule.extension.salesforce.internal.service.connection.util.login;

/**
 * The credentials of an OAuth username-password token request, and the token endpoint it goes to.
 */
public class BasicAuthRequest {

  private String clientId;
  private String clientSecret;
  private String url;
  private String username;
  /**
   * Kept as a plain String for as long as this object lives.
   */
  private String password;

  public String getClientId() {
    return clientId;
  }

  public void setClientId(String clientId) {
    this.clientId = clientId;
  }

  public String getClientSecret() {
    return clientSecret;
  }

  public void setClientSecret(String clientSecret) {
    this.clientSecret = clientSecret;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }
}
