package org.mule.extension.s3.internal.service;

/**
 * Names an object by bucket, key and version id. Multipart operations carry the upload id in the
 * version slot.
 */
public class VersionedObjectIdentifier extends ObjectIdentifier {

  private final String versionId;

  public VersionedObjectIdentifier(String bucketName, String key, String versionId) {
    super(bucketName, key);
    this.versionId = versionId;
  }

  public String getVersionId() {
    return versionId;
  }
}
