/*
 * Describes one object in a bucket listing: its bucket, key, ETag, size, last-modified time,
 * storage class and owner. It can be filled field by field through setters or all at once through
 * the seven-argument constructor. The Owner is held by reference and is serialized along with the
 * summary.
 */
package org.mule.extension.s3.api.model;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * Summary of an object in a bucket listing.
 */
public class S3ObjectSummary implements Serializable {

  private static final long serialVersionUID = 1L;

  private String bucketName;
  private String key;
  private String eTag;
  /**
   * A long, so sizes past 2147483647 bytes fit; reads as 0 when never set.
   */
  private long size;
  /**
   * Zone-less local time; null when never set.
   */
  private LocalDateTime lastModified;
  private String storageClass;
  private Owner owner;

  public S3ObjectSummary() {}

  /**
   * Each argument goes to the field of the same name. None is checked, so a null or a negative
   * size is stored exactly as given.
   */
  public S3ObjectSummary(String bucketName, String key, String eTag, long size, LocalDateTime lastModified, String storageClass, Owner owner) {
    this.bucketName = bucketName;
    this.key = key;
    this.eTag = eTag;
    this.size = size;
    this.lastModified = lastModified;
    this.storageClass = storageClass;
    this.owner = owner;
  }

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
}
