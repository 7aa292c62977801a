/*
 * Serializable bean holding what copying one part returned: its ETag, last-modified time, part
 * number and version id, each set through its setter after the no-argument constructor.
 */
package org.mule.extension.s3.api.model;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * Result of copying a part.
 */
public class CopyPartResult implements Serializable {

  private static final long serialVersionUID = 1L;

  private String eTag;
  private LocalDateTime lastModifiedDate;
  /**
   * partNumber is a primitive int, so an unset value reads as 0, not null.
   */
  private int partNumber;
  private String versionId;

  public CopyPartResult() {}

  public String getETag() {
    return eTag;
  }

  public void setETag(String eTag) {
    this.eTag = eTag;
  }

  public LocalDateTime getLastModifiedDate() {
    return lastModifiedDate;
  }

  public void setLastModifiedDate(LocalDateTime lastModifiedDate) {
    this.lastModifiedDate = lastModifiedDate;
  }

  public int getPartNumber() {
    return partNumber;
  }

  public void setPartNumber(int partNumber) {
    this.partNumber = partNumber;
  }

  public String getVersionId() {
    return versionId;
  }

  public void setVersionId(String versionId) {
    this.versionId = versionId;
  }
}
