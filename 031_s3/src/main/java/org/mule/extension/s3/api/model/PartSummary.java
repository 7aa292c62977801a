/*
 * Describes one uploaded part of a multipart upload, with its ETag, last-modified time, part
 * number and size, as a serializable bean filled field by field through setters.
 */
package org.mule.extension.s3.api.model;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * Summary of an uploaded part.
 */
public class PartSummary implements Serializable {

  private static final long serialVersionUID = 1L;

  private String eTag;
  /**
   * LocalDateTime has no zone, so the value means only what the zone used when it was filled in
   * gives it.
   */
  private LocalDateTime lastModified;
  private int partNumber;
  /**
   * A long, and 0 when never set.
   */
  private long size;

  public PartSummary() {}

  public String getETag() {
    return eTag;
  }

  public void setETag(String eTag) {
    this.eTag = eTag;
  }

  public LocalDateTime getLastModified() {
    return lastModified;
  }

  public void setLastModified(LocalDateTime lastModified) {
    this.lastModified = lastModified;
  }

  public int getPartNumber() {
    return partNumber;
  }

  public void setPartNumber(int partNumber) {
    this.partNumber = partNumber;
  }

  public long getSize() {
    return size;
  }

  public void setSize(long size) {
    this.size = size;
  }
}
