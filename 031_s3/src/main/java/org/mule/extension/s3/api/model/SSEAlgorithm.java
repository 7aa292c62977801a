package org.mule.extension.s3.api.model;

/**
 * Server-side encryption algorithms; toString() gives the value S3 expects.
 */
public enum SSEAlgorithm {
  AES256("AES256"), KMS("aws:kms");

  private final String algorithm;

  SSEAlgorithm(String algorithm) {
    this.algorithm = algorithm;
  }

  @Override
  public String toString() {
    return algorithm;
  }
}
