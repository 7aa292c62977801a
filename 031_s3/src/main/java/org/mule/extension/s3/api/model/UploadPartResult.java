/*
 * Holds the ETag and part number that uploading one part yields; copied into a PartETag, the same
 * two values form the list that completing the upload takes.
 */
package org.mule.extension.s3.api.model;

import java.io.Serializable;

/**
 * Result of uploading a part.
 */
public class UploadPartResult implements Serializable {

  private static final long serialVersionUID = 1L;

  private String etag;
  private int partNumber;

  public UploadPartResult() {}

  public String getEtag() {
    return etag;
  }

  public void setEtag(String etag) {
    this.etag = etag;
  }

  public int getPartNumber() {
    return partNumber;
  }

  public void setPartNumber(int partNumber) {
    this.partNumber = partNumber;
  }
}
