/*
 * Describes one version of an object in a version listing: the seven object fields that
 * S3ObjectSummary also holds, plus a version id and two flags saying whether this entry is the
 * newest version and whether it is a delete marker. It does not extend S3ObjectSummary, so one
 * can't be passed where the other is expected. There is only a no-argument constructor, so every
 * value comes in through a setter.
 */
package org.mule.extension.s3.api.model;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * Summary of an object version in a version listing.
 */
public class S3VersionSummary implements Serializable {

  private static final long serialVersionUID = 1L;

  private String bucketName;
  private String key;
  private String eTag;
  private long size;
  private LocalDateTime lastModified;
  private String storageClass;
  private Owner owner;
  /**
   * Plain string as given; null when never set.
   */
  private String versionId;
  /**
   * Both flags are primitives that default to false, so an entry whose flags were never set reads
   * as neither the latest version nor a delete marker.
   */
  private boolean isLatest;
  private boolean isDeleteMarker;

  public S3VersionSummary() {}

  public String getBucketName() {
    return bucketName;
  }

  public void setBucketName(String bucketName) {
    this.bucketName = bucketName;
  }

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public String getETag() {
    return eTag;
  }

  public void setETag(String eTag) {
    this.eTag = eTag;
  }

  public long getSize() {
    return size;
  }

  public void setSize(long size) {
    this.size = size;
  }

  public LocalDateTime getLastModified() {
    return lastModified;
  }

  public void setLastModified(LocalDateTime lastModified) {
    this.lastModified = lastModified;
  }

  public String getStorageClass() {
    return storageClass;
  }

  public void setStorageClass(String storageClass) {
    this.storageClass = storageClass;
  }

  public Owner getOwner() {
    return owner;
  }

  public void setOwner(Owner owner) {
    this.owner = owner;
  }

  public String getVersionId() {
    return versionId;
  }

  public void setVersionId(String versionId) {
    this.versionId = versionId;
  }

  public boolean isLatest() {
    return isLatest;
  }

  public void setIsLatest(boolean isLatest) {
    this.isLatest = isLatest;
  }

  public boolean isDeleteMarker() {
    return isDeleteMarker;
  }

  public void setIsDeleteMarker(boolean isDeleteMarker) {
    this.isDeleteMarker = isDeleteMarker;
  }
}
