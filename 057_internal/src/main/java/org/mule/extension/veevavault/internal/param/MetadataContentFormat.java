/*
 * CSV or JSON encoding for Vault object metadata content.
 */
package org.mule.extension.veevavault.internal.param;

public enum MetadataContentFormat {
  CSV, JSON
}
