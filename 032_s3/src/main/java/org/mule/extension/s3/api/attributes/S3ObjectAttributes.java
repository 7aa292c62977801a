/*
 * Read-only attribute view of a stored object: key, bucket name, redirect location and the
 * requester-charged flag are fixed at construction, while every other getter forwards to the
 * ObjectMetadataParameterGroup given to the constructor. That group is referenced, not copied, so
 * setter calls made on it later change what these getters return.
 */
package org.mule.extension.s3.api.attributes;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Map;

import org.mule.extension.s3.api.group.ObjectMetadataParameterGroup;
import org.mule.extension.s3.api.model.StorageClass;

public class S3ObjectAttributes implements Serializable {

  private final String key;
  private final String bucketName;
  private final boolean requesterCharged;
  private final String redirectLocation;
  /**
   * Must be non-null, because every metadata getter dereferences it without a check.
   */
  private final ObjectMetadataParameterGroup delegate;

  /**
   * Arguments run key, bucket, redirect location and then the flag, which differs from the field
   * order, so callers must pass them in this order.
   */
  public S3ObjectAttributes(String key, String bucketName, String redirectLocation, boolean requesterCharged,
                            ObjectMetadataParameterGroup delegate) {
    this.key = key;
    this.bucketName = bucketName;
    this.redirectLocation = redirectLocation;
    this.requesterCharged = requesterCharged;
    this.delegate = delegate;
  }

  public String getKey() {
    return key;
  }

  public String getBucketName() {
    return bucketName;
  }

  public String getVersionId() {
    return delegate.getVersionId();
  }

  public String getExpirationTimeRuleId() {
    return delegate.getExpirationTimeRuleId();
  }

  public String getEtag() {
    return delegate.getEtag();
  }

  public String getContentType() {
    return delegate.getContentType();
  }

  public String getContentMD5() {
    return delegate.getContentMD5();
  }

  public String getContentEncoding() {
    return delegate.getContentEncoding();
  }

  public String getContentDisposition() {
    return delegate.getContentDisposition();
  }

  public String getCacheControl() {
    return delegate.getCacheControl();
  }

  public Map<String, String> getUserMetadata() {
    return delegate.getUserMetadata();
  }

  /**
   * Unboxes the delegate's Long, so a group whose content length is null throws
   * NullPointerException here rather than returning 0. A group built with new and never set is one
   * such case.
   */
  public long getContentLength() {
    return delegate.getContentLength();
  }

  public LocalDateTime getRestoreExpirationTime() {
    return delegate.getRestoreExpirationTime();
  }

  public LocalDateTime getLastModified() {
    return delegate.getLastModified();
  }

  public LocalDateTime getHttpExpiresDate() {
    return delegate.getHttpExpiresDate();
  }

  public LocalDateTime getExpirationTime() {
    return delegate.getExpirationTime();
  }

  /**
   * Same map as getUserMetadata, because the delegate backs both spellings with a single field.
   */
  public Map<String, String> getUserMetaData() {
    return delegate.getUserMetaData();
  }

  public StorageClass getStorageClass() {
    return delegate.getStorageClass();
  }

  public String getContentLanguage() {
    return delegate.getContentLanguage();
  }

  public String getReplicationStatus() {
    return delegate.getReplicationStatus();
  }

  public String getSseAlgorithm() {
    return delegate.getSseAlgorithm();
  }

  public String getSseAwsKmsKeyId() {
    return delegate.getSseAwsKmsKeyId();
  }

  public String getSseCustomerAlgorithm() {
    return delegate.getSseCustomerAlgorithm();
  }

  public String getSseCustomerKeyMd5() {
    return delegate.getSseCustomerKeyMd5();
  }

  public String getRedirectLocation() {
    return redirectLocation;
  }

  /**
   * Comes from the constructor argument, not from the delegate's own requesterCharged field, so
   * the two values can disagree.
   */
  public boolean isRequesterCharged() {
    return requesterCharged;
  }
}
