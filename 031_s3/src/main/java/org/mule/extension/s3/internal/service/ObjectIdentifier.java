package org.mule.extension.s3.internal.service;

/**
 * Names an object by its bucket and key.
 */
public class ObjectIdentifier {

  private final String bucketName;
  private final String key;

  public ObjectIdentifier(String bucketName, String key) {
    this.bucketName = bucketName;
    this.key = key;
  }

  public String getBucketName() {
    return bucketName;
  }

  public String getKey() {
    return key;
  }
}
