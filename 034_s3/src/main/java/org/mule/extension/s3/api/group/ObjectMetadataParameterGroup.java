/*
 * Holds S3 object metadata as one Mule parameter group: each field is an optional @Parameter,
 * filled either by the runtime from the operation's configuration, where the annotated defaults
 * apply, or by the 23-argument constructor. S3ObjectAttributes wraps an instance and forwards most
 * of its getters here, so these getters are the read path for object metadata. equals and hashCode
 * cover the same 23 fields, which keeps value comparison of the wrapping attributes consistent.
 */
package org.mule.extension.s3.api.group;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.Objects;

import org.mule.extension.s3.api.model.StorageClass;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Example;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

public class ObjectMetadataParameterGroup implements Serializable {

  @NullSafe
  @Optional
  @Parameter
  private Map<String, String> userMetadata;

  /**
   * The LocalDateTime fields carry no zone or offset, so whoever fills them must agree on the time
   * zone they are meant in.
   */
  @Optional
  @Parameter
  private LocalDateTime lastModified;

  /**
   * Boxed so it can be null; the "0" default only applies when the runtime binds parameters, so a
   * group built through the constructor with null keeps null here, which S3ObjectAttributes turns
   * into 0.
   */
  @Optional(defaultValue = "0")
  @Parameter
  @Summary("The Content-Length HTTP header indicating the size of the associated object in bytes.")
  @Example("3495")
  private Long contentLength;


  @Optional
  @Parameter
  @Summary("The Content-Type HTTP header indicating the type of content stored in the associated object.")
  @Example("text/html; charset=ISO-8859-4")
  private String contentType;

  @Optional
  @Parameter
  @Summary("The Content-Language HTTP header which describes the natural language(s) of the intended audience for the enclosed entity.")
  @Example("en")
  private String contentLanguage;

  @Optional
  @Parameter
  @Summary("The optional Content-Encoding HTTP header specifying what content encodings have been applied to the object and what decoding mechanisms must be applied in order to obtain the media-type referenced by the Content-Type field.")
  @Example("gzip")
  private String contentEncoding;

  @Optional
  @Parameter
  @Summary("The optional Cache-Control HTTP header which allows the user to specify caching behavior along the HTTP request/reply chain.")
  @Example("public, max-age=31536000")
  private String cacheControl;

  @Optional
  @Parameter
  @Summary("The base64 encoded 128-bit MD5 digest of the associated object (content - not including headers) according to RFC 1864.")
  @Example("md5-digest")
  private String contentMD5;

  @Optional
  @Parameter
  @Summary("The optional Content-Disposition HTTP header, which specifies presentational information such as the recommended filename for the object to be saved as.")
  @Example("attachment")
  private String contentDisposition;

  @Optional
  @Parameter
  @Summary("The entity tag is a hash of the object.")
  @Example("xyzzy")
  private String etag;

  @Optional
  @Parameter
  @Summary("The version ID of the associated Amazon S3 object if available.")
  @Example("111111")
  private String versionId;

  @Optional
  @Parameter
  @Summary("Specifies the server-side encryption algorithm to use when Amazon S3 creates an object.")
  @Example("aws:kms")
  private String sseAlgorithm;

  @Optional
  @Parameter
  @Summary("Specifies the algorithm to use to when encrypting the object.")
  @Example("AES256")
  private String sseCustomerAlgorithm;

  @Optional
  @Parameter
  @Summary("Specifies the base64-encoded 128-bit MD5 digest of the encryption key according to RFC 1321. Amazon S3 uses this header for a message integrity check to ensure that the encryption key was transmitted without error.")
  @Example("base64-encoded_128-bit_MD5_digest_of_the_encryption_key")
  private String sseCustomerKeyMd5;

  @Optional
  @Parameter
  @Summary("The expiration time for the object.")
  private LocalDateTime expirationTime;

  @Optional
  @Parameter
  @Summary("The rule ID of object's expiration configuration.")
  @Example("This_is_expiration_time_rule_id")
  private String expirationTimeRuleId;

  @Optional
  @Parameter
  @Summary("The new restore expiration time for the object.")
  private LocalDateTime restoreExpirationTime;

  /**
   * Primitive, so it is false even without the annotated default and can never be null, unlike the
   * reference fields.
   */
  @Optional(defaultValue = "false")
  @Parameter
  @Summary("Sets the boolean value which indicates whether there is ongoing restore request.")
  @Example("false")
  private boolean ongoingRestore;

  @Optional
  @Parameter
  @Summary("Set the date when the object is no longer cacheable.")
  private LocalDateTime httpExpiresDate;

  /**
   * The STANDARD default applies only to runtime binding; the constructor can store null, and
   * equals compares this field with == rather than Objects.equals.
   */
  @Optional(defaultValue = "STANDARD")
  @Parameter
  @Summary("The storage class of the object.")
  private StorageClass storageClass;

  @Optional
  @Parameter
  @Summary("the AWS Key Management System key id used for Server Side Encryption of the Amazon S3 object.")
  @Example("testkey")
  private String sseAwsKmsKeyId;

  /**
   * Read through isRequesterCharged, but S3ObjectAttributes stores its own requesterCharged flag
   * and does not forward to this one, so the two can differ.
   */
  @Optional(defaultValue = "false")
  @Parameter
  @Summary("If a bucket is enabled for Requester Pays, then any attempt of operation from it without Requester Pays enabled will result in a 403 error and the bucket owner will be charged for the request. Enabling Requester Pays disables the ability to have anonymous access to bucket.")
  @Example("false")
  private boolean requesterCharged;

  @Optional
  @Parameter
  @Summary("The replication status of the object if it is from a bucket that is the source or destination in a cross-region replication.")
  @Example("COMPLETED")
  private String replicationStatus;

  /**
   * Leaves every reference field null and both booleans false; none of the annotated defaults are
   * applied by Java itself.
   */
  public ObjectMetadataParameterGroup() {}

  /**
   * Assigns each of the 23 arguments to the field of the same name with no checks or defaults;
   * many arguments share the String or LocalDateTime type, so passing two in swapped positions,
   * for example contentType and contentLanguage, still compiles and mislabels the metadata.
   */
  public ObjectMetadataParameterGroup(Map<String, String> userMetadata, LocalDateTime lastModified, Long contentLength, String contentType, String contentLanguage, String contentEncoding, String cacheControl, String contentMD5, String contentDisposition, String etag, String versionId, String sseAlgorithm, String sseCustomerAlgorithm, String sseCustomerKeyMd5, LocalDateTime expirationTime, String expirationTimeRuleId, LocalDateTime restoreExpirationTime, boolean ongoingRestore, LocalDateTime httpExpiresDate, StorageClass storageClass, String sseAwsKmsKeyId, boolean requesterCharged, String replicationStatus) {
    this.userMetadata = userMetadata;
    this.lastModified = lastModified;
    this.contentLength = contentLength;
    this.contentType = contentType;
    this.contentLanguage = contentLanguage;
    this.contentEncoding = contentEncoding;
    this.cacheControl = cacheControl;
    this.contentMD5 = contentMD5;
    this.contentDisposition = contentDisposition;
    this.etag = etag;
    this.versionId = versionId;
    this.sseAlgorithm = sseAlgorithm;
    this.sseCustomerAlgorithm = sseCustomerAlgorithm;
    this.sseCustomerKeyMd5 = sseCustomerKeyMd5;
    this.expirationTime = expirationTime;
    this.expirationTimeRuleId = expirationTimeRuleId;
    this.restoreExpirationTime = restoreExpirationTime;
    this.ongoingRestore = ongoingRestore;
    this.httpExpiresDate = httpExpiresDate;
    this.storageClass = storageClass;
    this.sseAwsKmsKeyId = sseAwsKmsKeyId;
    this.requesterCharged = requesterCharged;
    this.replicationStatus = replicationStatus;
  }

  /**
   * Returns the stored map itself rather than a copy, so caller changes are visible in this group
   * and alter its hash code.
   */
  public Map<String, String> getUserMetadata() {
    return userMetadata;
  }

  public LocalDateTime getLastModified() {
    return lastModified;
  }

  /**
   * May return null when the constructor received null, which S3ObjectAttributes maps to 0.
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
   * Requires the exact same class, then checks the two primitives first so mismatches
   * short-circuit before the reference comparisons; all 23 fields take part, userMetadata through
   * Map.equals, so maps with the same entries match regardless of insertion order or map
   * implementation.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;
    ObjectMetadataParameterGroup that = (ObjectMetadataParameterGroup) o;
    return ongoingRestore == that.ongoingRestore &&
            requesterCharged == that.requesterCharged &&
            Objects.equals(userMetadata, that.userMetadata) &&
            Objects.equals(lastModified, that.lastModified) &&
            Objects.equals(contentLength, that.contentLength) &&
            Objects.equals(contentType, that.contentType) &&
            Objects.equals(contentLanguage, that.contentLanguage) &&
            Objects.equals(contentEncoding, that.contentEncoding) &&
            Objects.equals(cacheControl, that.cacheControl) &&
            Objects.equals(contentMD5, that.contentMD5) &&
            Objects.equals(contentDisposition, that.contentDisposition) &&
            Objects.equals(etag, that.etag) &&
            Objects.equals(versionId, that.versionId) &&
            Objects.equals(sseAlgorithm, that.sseAlgorithm) &&
            Objects.equals(sseCustomerAlgorithm, that.sseCustomerAlgorithm) &&
            Objects.equals(sseCustomerKeyMd5, that.sseCustomerKeyMd5) &&
            Objects.equals(expirationTime, that.expirationTime) &&
            Objects.equals(expirationTimeRuleId, that.expirationTimeRuleId) &&
            Objects.equals(restoreExpirationTime, that.restoreExpirationTime) &&
            Objects.equals(httpExpiresDate, that.httpExpiresDate) &&
            storageClass == that.storageClass &&
            Objects.equals(sseAwsKmsKeyId, that.sseAwsKmsKeyId) &&
            Objects.equals(replicationStatus, that.replicationStatus);
  }

  /**
   * Hashes the same 23 fields as equals, so equal groups get equal hashes; a change to the
   * userMetadata map after the group is placed in a hash-based collection changes its hash and can
   * make it unfindable there.
   */
  @Override
  public int hashCode() {
    return Objects.hash(userMetadata, lastModified, contentLength, contentType, contentLanguage, contentEncoding, cacheControl, contentMD5, contentDisposition, etag, versionId, sseAlgorithm, sseCustomerAlgorithm, sseCustomerKeyMd5, expirationTime, expirationTimeRuleId, restoreExpirationTime, ongoingRestore, httpExpiresDate, storageClass, sseAwsKmsKeyId, requesterCharged, replicationStatus);
  }
}
