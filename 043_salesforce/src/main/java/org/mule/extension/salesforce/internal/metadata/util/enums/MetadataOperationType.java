package org.mule.extension.salesforce.internal.metadata.util.enums;

/**
 * Whether a metadata change creates components or updates them.
 */
public enum MetadataOperationType {
  CREATE, UPDATE
}
