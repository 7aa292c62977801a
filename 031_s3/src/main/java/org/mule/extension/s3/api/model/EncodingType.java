package org.mule.extension.s3.api.model;

/**
 * How S3 encodes the keys in a listing: not at all, or URL-encoded.
 */
public enum EncodingType {
  NOT_ENCODED(null), URL("url");

  private final String value;

  EncodingType(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
