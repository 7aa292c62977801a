/*
 * Serializable bean for what S3 returned after an object write or copy: the ETag, last-modified
 * time, version id, and expiration time with its rule id. It can be created empty and filled
 * through setters, or filled at once through the five-argument constructor.
 */
package org.mule.extension.s3.api.model;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * What S3 answered to an object write or copy.
 */
public class ObjectResult implements Serializable {

  private static final long serialVersionUID = 1L;

  private String etag;
  private LocalDateTime lastModified;
  private String versionId;
  /**
   * Both times are LocalDateTime, which carries no zone or offset, so readers must know which zone
   * the values were produced in.
   */
  private LocalDateTime expirationTime;
  private String expirationTimeRuleId;

  public ObjectResult() {}

  /**
   * Arguments map in order to etag, lastModified, versionId, expirationTime and
   * expirationTimeRuleId; passing null for any of them leaves that field null, the same as the
   * empty constructor.
   */
  public ObjectResult(String etag, LocalDateTime lastModified, String versionId, LocalDateTime expirationTime, String expirationTimeRuleId) {
    this.etag = etag;
    this.lastModified = lastModified;
    this.versionId = versionId;
    this.expirationTime = expirationTime;
    this.expirationTimeRuleId = expirationTimeRuleId;
  }

  public String getEtag() {
    return etag;
  }

  public void setEtag(String etag) {
    this.etag = etag;
  }

  public LocalDateTime getLastModified() {
    return lastModified;
  }

  public void setLastModified(LocalDateTime lastModified) {
    this.lastModified = lastModified;
  }

  public String getVersionId() {
    return versionId;
  }

  public void setVersionId(String versionId) {
    this.versionId = versionId;
  }

  public LocalDateTime getExpirationTime() {
    return expirationTime;
  }

  public void setExpirationTime(LocalDateTime expirationTime) {
    this.expirationTime = expirationTime;
  }

  public String getExpirationTimeRuleId() {
    return expirationTimeRuleId;
  }

  public void setExpirationTimeRuleId(String expirationTimeRuleId) {
    this.expirationTimeRuleId = expirationTimeRuleId;
  }
}
