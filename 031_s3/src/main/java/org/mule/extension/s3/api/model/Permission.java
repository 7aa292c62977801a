package org.mule.extension.s3.api.model;

/**
 * Permissions a grant can give. The constant names are the S3 permission values.
 */
public enum Permission {
  FULL_CONTROL, READ, WRITE, READ_ACP, WRITE_ACP
}
