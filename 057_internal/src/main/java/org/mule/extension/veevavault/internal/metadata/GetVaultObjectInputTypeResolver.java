/*
 * Resolves the type for the vault object chosen as key in the Get Vault Object operation,
 * rejecting an empty key before delegating to a BaseMetadataResolver helper.
 */
package org.mule.extension.veevavault.internal.metadata;

import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.FailureCode;
import org.mule.runtime.api.metadata.resolving.InputTypeResolver;

/**
 * <p> The GetVaultObjectInputTypeResolver class is responsible for returning the
 * input Metadata schema attached to the Get Vault Object operation. </p>
 */
public class GetVaultObjectInputTypeResolver extends BaseMetadataResolver implements InputTypeResolver<String> {

  @Override
  public String getCategoryName() {
    // Shared with GetVaultObjectTypeKeysResolver and GetVaultObjectOutputTypeResolver so keys and
    // types resolve under one category.
    return "get-vault-object";
  }

  @Override
  public MetadataType getInputMetadata(MetadataContext metadataContext, String objectName)
      throws MetadataResolvingException, ConnectionException {
    if(objectName.isEmpty()) {
      // An empty object name fails with INVALID_METADATA_KEY instead of reaching the vault helper.
      throw new MetadataResolvingException("No Metadata available for an empty Vault Object Option",
                                           FailureCode.INVALID_METADATA_KEY);
    }
    // Passes "RETRIEVE" and "OUTPUT", the same pair GetVaultObjectOutputTypeResolver passes to its
    // own helper; the null argument matches the other vault-object resolvers.
    return getVaultObjectInputMetadataFromVault(metadataContext, objectName, null, "RETRIEVE", "OUTPUT");
  }
}
