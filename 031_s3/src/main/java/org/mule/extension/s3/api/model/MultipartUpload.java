/*
 * Serializable bean for one multipart upload still in progress: its key, upload id, storage class,
 * start time, owner and initiator. Each field is filled through its setter after the no-argument
 * constructor and is null until then.
 */
package org.mule.extension.s3.api.model;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * A multipart upload in progress.
 */
public class MultipartUpload implements Serializable {

  private static final long serialVersionUID = 1L;

  private LocalDateTime initiated;
  /**
   * Initiator and owner are separate Owner values and may differ.
   */
  private Owner initiator;
  private Owner owner;
  private String key;
  /**
   * storageClass is kept as plain text rather than an enum, so whatever value is set is stored as
   * given.
   */
  private String storageClass;
  private String uploadId;

  public MultipartUpload() {}

  public LocalDateTime getInitiated() {
    return initiated;
  }

  public void setInitiated(LocalDateTime initiated) {
    this.initiated = initiated;
  }

  public Owner getInitiator() {
    return initiator;
  }

  public void setInitiator(Owner initiator) {
    this.initiator = initiator;
  }

  public Owner getOwner() {
    return owner;
  }

  public void setOwner(Owner owner) {
    this.owner = owner;
  }

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public String getStorageClass() {
    return storageClass;
  }

  public void setStorageClass(String storageClass) {
    this.storageClass = storageClass;
  }

  public String getUploadId() {
    return uploadId;
  }

  public void setUploadId(String uploadId) {
    this.uploadId = uploadId;
  }
}
