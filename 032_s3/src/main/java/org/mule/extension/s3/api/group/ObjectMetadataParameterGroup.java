/*
 * Carries object metadata as a Mule parameter group. The runtime fills each @Parameter field and
 * applies the @Optional defaults: 0 for content length, STANDARD for storage class and false for
 * the two flags. S3ObjectAttributes reads the result through its delegate. Getters and setters are
 * plain field accessors with no validation, and the user metadata map is reachable through two
 * getter spellings backed by one field.
 */
package org.mule.extension.s3.api.group;

import java.time.LocalDateTime;
import java.util.Map;

import org.mule.extension.s3.api.model.StorageClass;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;

public class ObjectMetadataParameterGroup {

  @Parameter
  @Optional
  @NullSafe
  private Map<String, String> userMetadata;

  /**
   * LocalDateTime carries no zone or offset, so this and the other date fields record only
   * wall-clock values.
   */
  @Parameter
  @Optional
  private LocalDateTime lastModified;

  /**
   * Boxed so it can be null. The 0 default applies only when the runtime injects the group, and an
   * instance made with new starts at null.
   */
  @Parameter
  @Optional(defaultValue = "0")
  private Long contentLength;

  @Parameter
  @Optional
  private String contentType;

  @Parameter
  @Optional
  private String contentLanguage;

  @Parameter
  @Optional
  private String contentEncoding;

  @Parameter
  @Optional
  private String cacheControl;

  @Parameter
  @Optional
  private String contentMD5;

  @Parameter
  @Optional
  private String contentDisposition;

  @Parameter
  @Optional
  private String etag;

  @Parameter
  @Optional
  private String versionId;

  @Parameter
  @Optional
  private String sseAlgorithm;

  @Parameter
  @Optional
  private String sseCustomerAlgorithm;

  @Parameter
  @Optional
  private String sseCustomerKeyMd5;

  @Parameter
  @Optional
  private LocalDateTime expirationTime;

  @Parameter
  @Optional
  private String expirationTimeRuleId;

  @Parameter
  @Optional
  private LocalDateTime restoreExpirationTime;

  /**
   * Primitive, so an instance created with new also reads false, matching the declared default.
   */
  @Parameter
  @Optional(defaultValue = "false")
  private boolean ongoingRestore;

  @Parameter
  @Optional
  private LocalDateTime httpExpiresDate;

  /**
   * The runtime resolves the default text STANDARD to the matching StorageClass constant, while a
   * group created with new holds null here.
   */
  @Parameter
  @Optional(defaultValue = "STANDARD")
  private StorageClass storageClass;

  @Parameter
  @Optional
  private String sseAwsKmsKeyId;

  /**
   * Separate from the flag S3ObjectAttributes takes in its constructor, and that constructor flag
   * is what S3ObjectAttributes reports.
   */
  @Parameter
  @Optional(defaultValue = "false")
  private boolean requesterCharged;

  @Parameter
  @Optional
  private String replicationStatus;

  public Map<String, String> getUserMetadata() {
    return userMetadata;
  }

  public LocalDateTime getLastModified() {
    return lastModified;
  }

  /**
   * May return null, and S3ObjectAttributes unboxes this value, so a null here makes that class
   * throw.
   */
  public Long getContentLength() {
    return contentLength;
  }

  public String getContentType() {
    return contentType;
  }

  public String getContentLanguage() {
    return contentLanguage;
  }

  public String getContentEncoding() {
    return contentEncoding;
  }

  public String getCacheControl() {
    return cacheControl;
  }

  public String getContentMD5() {
    return contentMD5;
  }

  public String getContentDisposition() {
    return contentDisposition;
  }

  public String getEtag() {
    return etag;
  }

  public String getVersionId() {
    return versionId;
  }

  public String getSseAlgorithm() {
    return sseAlgorithm;
  }

  public String getSseCustomerAlgorithm() {
    return sseCustomerAlgorithm;
  }

  public String getSseCustomerKeyMd5() {
    return sseCustomerKeyMd5;
  }

  public LocalDateTime getExpirationTime() {
    return expirationTime;
  }

  public String getExpirationTimeRuleId() {
    return expirationTimeRuleId;
  }

  public LocalDateTime getRestoreExpirationTime() {
    return restoreExpirationTime;
  }

  public boolean isOngoingRestore() {
    return ongoingRestore;
  }

  public LocalDateTime getHttpExpiresDate() {
    return httpExpiresDate;
  }

  public StorageClass getStorageClass() {
    return storageClass;
  }

  /**
   * Returns the same field as getUserMetadata, so both names always yield the same map.
   */
  public Map<String, String> getUserMetaData() {
    return userMetadata;
  }

  public String getSseAwsKmsKeyId() {
    return sseAwsKmsKeyId;
  }

  public boolean isRequesterCharged() {
    return requesterCharged;
  }

  public String getReplicationStatus() {
    return replicationStatus;
  }

  /**
   * Stores the caller's map reference as is, so later changes to that map show through both
   * getters.
   */
  public void setUserMetadata(Map<String, String> userMetadata) {
    this.userMetadata = userMetadata;
  }

  public void setLastModified(LocalDateTime lastModified) {
    this.lastModified = lastModified;
  }

  /**
   * Accepts null, which bypasses the 0 default and makes S3ObjectAttributes.getContentLength
   * throw.
   */
  public void setContentLength(Long contentLength) {
    this.contentLength = contentLength;
  }

  public void setContentType(String contentType) {
    this.contentType = contentType;
  }

  public void setContentLanguage(String contentLanguage) {
    this.contentLanguage = contentLanguage;
  }

  public void setContentEncoding(String contentEncoding) {
    this.contentEncoding = contentEncoding;
  }

  public void setCacheControl(String cacheControl) {
    this.cacheControl = cacheControl;
  }

  public void setContentMD5(String contentMD5) {
    this.contentMD5 = contentMD5;
  }

  public void setContentDisposition(String contentDisposition) {
    this.contentDisposition = contentDisposition;
  }

  public void setEtag(String etag) {
    this.etag = etag;
  }

  public void setVersionId(String versionId) {
    this.versionId = versionId;
  }

  public void setSseAlgorithm(String sseAlgorithm) {
    this.sseAlgorithm = sseAlgorithm;
  }

  public void setSseCustomerAlgorithm(String sseCustomerAlgorithm) {
    this.sseCustomerAlgorithm = sseCustomerAlgorithm;
  }

  public void setSseCustomerKeyMd5(String sseCustomerKeyMd5) {
    this.sseCustomerKeyMd5 = sseCustomerKeyMd5;
  }

  public void setExpirationTime(LocalDateTime expirationTime) {
    this.expirationTime = expirationTime;
  }

  public void setExpirationTimeRuleId(String expirationTimeRuleId) {
    this.expirationTimeRuleId = expirationTimeRuleId;
  }

  public void setRestoreExpirationTime(LocalDateTime restoreExpirationTime) {
    this.restoreExpirationTime = restoreExpirationTime;
  }

  public void setOngoingRestore(boolean ongoingRestore) {
    this.ongoingRestore = ongoingRestore;
  }

  public void setHttpExpiresDate(LocalDateTime httpExpiresDate) {
    this.httpExpiresDate = httpExpiresDate;
  }

  /**
   * Accepts null, which overrides the STANDARD default.
   */
  public void setStorageClass(StorageClass storageClass) {
    this.storageClass = storageClass;
  }

  public void setSseAwsKmsKeyId(String sseAwsKmsKeyId) {
    this.sseAwsKmsKeyId = sseAwsKmsKeyId;
  }

  /**
   * Changes only this group's flag, while S3ObjectAttributes.isRequesterCharged keeps reporting
   * its constructor value.
   */
  public void setRequesterCharged(boolean requesterCharged) {
    this.requesterCharged = requesterCharged;
  }

  public void setReplicationStatus(String replicationStatus) {
    this.replicationStatus = replicationStatus;
  }
}
