/*
 * Holds the id and display name of whoever owns an S3 bucket, object or upload, as a serializable
 * bean; both values can be set together through the two-argument constructor or one at a time
 * through setters.
 */
package org.mule.extension.s3.api.model;

import java.io.Serializable;

/**
 * Owner of a bucket, object or upload.
 */
public class Owner implements Serializable {

  private static final long serialVersionUID = 1L;

  private String id;
  private String displayName;

  public Owner() {}

  public Owner(String id, String displayName) {
    this.id = id;
    this.displayName = displayName;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }
}
