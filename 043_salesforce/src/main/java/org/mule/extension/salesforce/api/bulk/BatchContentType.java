package org.mule.extension.salesforce.api.bulk;

/**
 * The content types of Bulk API batches.
 */
public enum BatchContentType {
  XML, CSV, JSON, ZIP_XML, ZIP_CSV, ZIP_JSON
}
