/*
 * Serializable bean carrying what completing a multipart upload reported: bucket, key, ETag,
 * version id, location, and the expiration time with the id of the rule that set it. It has a
 * no-argument constructor and one getter and setter per field, so it is filled field by field and
 * each field is null until set.
 */
package org.mule.extension.s3.api.model;

import java.io.Serializable;
import java.util.Date;

/**
 * Result of completing a multipart upload.
 */
public class CompleteMultipartUploadResult implements Serializable {

  private static final long serialVersionUID = 1L;

  private String bucketName;
  private String eTag;
  /**
   * Expiration is a java.util.Date here, unlike the LocalDateTime used for times in ObjectResult
   * and CopyPartResult.
   */
  private Date expirationTime;
  private String expirationTimeRuleId;
  private String key;
  private String location;
  private String versionId;

  public CompleteMultipartUploadResult() {}

  public String getBucketName() {
    return bucketName;
  }

  public void setBucketName(String bucketName) {
    this.bucketName = bucketName;
  }

  /**
   * The accessor names keep the field's lowercase e, geteTag and seteTag, unlike CopyPartResult's
   * getETag; code that finds these accessors by name must use this spelling.
   */
  public String geteTag() {
    return eTag;
  }

  public void seteTag(String eTag) {
    this.eTag = eTag;
  }

  public Date getExpirationTime() {
    return expirationTime;
  }

  public void setExpirationTime(Date expirationTime) {
    this.expirationTime = expirationTime;
  }

  public String getExpirationTimeRuleId() {
    return expirationTimeRuleId;
  }

  public void setExpirationTimeRuleId(String expirationTimeRuleId) {
    this.expirationTimeRuleId = expirationTimeRuleId;
  }

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public String getLocation() {
    return location;
  }

  public void setLocation(String location) {
    this.location = location;
  }

  public String getVersionId() {
    return versionId;
  }

  public void setVersionId(String versionId) {
    this.versionId = versionId;
  }
}
