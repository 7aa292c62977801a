/*
 * Lists six content formats: XML, CSV or JSON, each plain or ZIP-wrapped.
 */
package org.mule.extension.salesforce.api.bulk;

public enum ContentType {
  XML,
  CSV,
  JSON,
  ZIP_XML,
  ZIP_CSV,
  ZIP_JSON
}
