/*
 * Exposes an S3 object's key, bucket, redirect location and requester-charged flag alongside its
 * metadata, which it reads through an ObjectMetadataParameterGroup delegate rather than copying
 * field by field. Every metadata getter forwards to the delegate except getContentLength, which
 * returns a value fixed when the instance is built. equals and hashCode include the delegate, so
 * two attributes match only when their wrapped metadata groups match too.
 */
package org.mule.extension.s3.api.attributes;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.mule.extension.s3.api.group.ObjectMetadataParameterGroup;
import org.mule.extension.s3.api.model.StorageClass;

public class S3ObjectAttributes implements Serializable {

  private String key;
  private String bucketName;
  /**
   * Independent of the delegate's own requesterCharged field; isRequesterCharged returns this one,
   * not the delegate's.
   */
  private boolean requesterCharged;
  private String redirectLocation;
  private ObjectMetadataParameterGroup delegate;
  /**
   * Copy of the delegate's content length taken at construction, with null replaced by 0.
   */
  private Long contentLength;

  /**
   * Leaves delegate null, so every forwarding getter throws NullPointerException, and
   * getContentLength fails unboxing a null Long, on an instance built this way.
   */
  public S3ObjectAttributes() {}

  /**
   * delegate must be non-null because it is dereferenced here. Example: a delegate whose
   * getContentLength() is null gives contentLength 0L, while 3495 stays 3495.
   */
  public S3ObjectAttributes(String key, String bucketName, String redirectLocation,
                            boolean requesterCharged, ObjectMetadataParameterGroup delegate) {
    this.key = key;
    this.bucketName = bucketName;
    this.redirectLocation = redirectLocation;
    this.requesterCharged = requesterCharged;
    this.delegate = delegate;
    this.contentLength = Optional.ofNullable(delegate.getContentLength()).orElse(0L);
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

  /**
   * Returns whatever map the delegate holds, so callers share it with the delegate.
   */
  public Map<String, String> getUserMetadata() {
    return delegate.getUserMetadata();
  }

  public long getContentLength() {
    return this.contentLength;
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


  public boolean isOngoingRestore() {
    return delegate.isOngoingRestore();
  }

  public String getRedirectLocation() {
    return redirectLocation;
  }

  public boolean isRequesterCharged() {
    return requesterCharged;
  }

  /**
   * Compares the delegate with ObjectMetadataParameterGroup.equals and also the normalized
   * contentLength, so two attributes whose delegates differ only in a null versus 0 length are
   * still unequal, even though both report 0.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;
    S3ObjectAttributes that = (S3ObjectAttributes) o;
    return requesterCharged == that.requesterCharged &&
            Objects.equals(key, that.key) &&
            Objects.equals(bucketName, that.bucketName) &&
            Objects.equals(redirectLocation, that.redirectLocation) &&
            Objects.equals(delegate, that.delegate) &&
            Objects.equals(contentLength, that.contentLength);
  }

  @Override
  public int hashCode() {
    return Objects.hash(key, bucketName, requesterCharged, redirectLocation, delegate, contentLength);
  }
}
