/*
 * CREATE or UPDATE choice for a Vault object operation.
 */
package org.mule.extension.veevavault.internal.param;

public enum VaultObjectOptions {
  CREATE, UPDATE
}
