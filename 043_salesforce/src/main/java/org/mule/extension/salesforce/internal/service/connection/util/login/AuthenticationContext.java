/*
 * Holds what an OAuth token request answered, as plain mutable fields with no checks: the access
 * token, the instance URL, the issue time, the signature, the token type and an id.
 */
package org.mule.extension.salesforce.internal.service.connection.util.login;

import java.util.Date;

/**
 * What an OAuth token endpoint answered: the access token, the instance it is valid on and the details that come with it.
 */
public class AuthenticationContext {

  private String id;
  private String accessToken;
  private String instanceUrl;
  private Date issuedAt;
  private String signature;
  private String tokenType;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getAccessToken() {
    return accessToken;
  }

  public void setAccessToken(String accessToken) {
    this.accessToken = accessToken;
  }

  public String getInstanceUrl() {
    return instanceUrl;
  }

  public void setInstanceUrl(String instanceUrl) {
    this.instanceUrl = instanceUrl;
  }

  public Date getIssuedAt() {
    return issuedAt;
  }

  /**
   * The Date is stored as given, not copied. A caller that changes it afterwards changes the value
   * held here too, and the getter hands out the same object.
   */
  public void setIssuedAt(Date issuedAt) {
    this.issuedAt = issuedAt;
  }

  public String getSignature() {
    return signature;
  }

  public void setSignature(String signature) {
    this.signature = signature;
  }

  public String getTokenType() {
    return tokenType;
  }

  public void setTokenType(String tokenType) {
    this.tokenType = tokenType;
  }
}
