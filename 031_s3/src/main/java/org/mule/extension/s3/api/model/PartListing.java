/*
 * Carries one page of the parts of a multipart upload as a mutable serializable bean that does no
 * paging itself. The bean holds the upload's bucket, key and upload id, its initiator and owner as
 * Owner values, the storage class, and the parts as PartSummary entries, so serializing a listing
 * also serializes those nested objects. The two part-number markers and the truncated flag tie one
 * page to the next: while truncated is true, nextPartNumberMarker is the value to pass as
 * partNumberMarker to UploadService.listParts for the following page.
 */
package org.mule.extension.s3.api.model;

import java.io.Serializable;
import java.util.List;

/**
 * A page of the parts of a multipart upload.
 */
public class PartListing implements Serializable {

  private static final long serialVersionUID = 1L;

  private String bucketName;
  private String encodingType;
  private Owner initiator;
  private String key;
  /**
   * Boxed, so null means the limit was never set, unlike a primitive, which would read as 0.
   */
  private Integer maxParts;
  private Integer nextPartNumberMarker;
  private Owner owner;
  private Integer partNumberMarker;
  private String storageClass;
  /**
   * Primitive, so a listing whose flag was never set reads as not truncated, and a caller paging
   * on it stops.
   */
  private boolean truncated;
  private String uploadId;
  /**
   * The setter stores the given list reference and the getter returns that same list, so a change
   * made through either reference shows in both; null until set.
   */
  private List<PartSummary> parts;

  public PartListing() {}

  public String getBucketName() {
    return bucketName;
  }

  public void setBucketName(String bucketName) {
    this.bucketName = bucketName;
  }

  public String getEncodingType() {
    return encodingType;
  }

  public void setEncodingType(String encodingType) {
    this.encodingType = encodingType;
  }

  public Owner getInitiator() {
    return initiator;
  }

  public void setInitiator(Owner initiator) {
    this.initiator = initiator;
  }

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public Integer getMaxParts() {
    return maxParts;
  }

  public void setMaxParts(Integer maxParts) {
    this.maxParts = maxParts;
  }

  public Integer getNextPartNumberMarker() {
    return nextPartNumberMarker;
  }

  public void setNextPartNumberMarker(Integer nextPartNumberMarker) {
    this.nextPartNumberMarker = nextPartNumberMarker;
  }

  public Owner getOwner() {
    return owner;
  }

  public void setOwner(Owner owner) {
    this.owner = owner;
  }

  public Integer getPartNumberMarker() {
    return partNumberMarker;
  }

  public void setPartNumberMarker(Integer partNumberMarker) {
    this.partNumberMarker = partNumberMarker;
  }

  public String getStorageClass() {
    return storageClass;
  }

  public void setStorageClass(String storageClass) {
    this.storageClass = storageClass;
  }

  public boolean isTruncated() {
    return truncated;
  }

  public void setTruncated(boolean truncated) {
    this.truncated = truncated;
  }

  public String getUploadId() {
    return uploadId;
  }

  public void setUploadId(String uploadId) {
    this.uploadId = uploadId;
  }

  public List<PartSummary> getParts() {
    return parts;
  }

  public void setParts(List<PartSummary> parts) {
    this.parts = parts;
  }
}
