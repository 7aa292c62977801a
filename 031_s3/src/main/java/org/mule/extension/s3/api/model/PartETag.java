package org.mule.extension.s3.api.model;

import java.io.Serializable;

/**
 * Part number and ETag of an uploaded part, as completing a multipart upload needs them.
 */
public class PartETag implements Serializable {

  private static final long serialVersionUID = 1L;

  private int partNumber;
  private String etag;

  public PartETag() {}

  public int getPartNumber() {
    return partNumber;
  }

  public void setPartNumber(int partNumber) {
    this.partNumber = partNumber;
  }

  public String getEtag() {
    return etag;
  }

  public void setEtag(String etag) {
    this.etag = etag;
  }
}
