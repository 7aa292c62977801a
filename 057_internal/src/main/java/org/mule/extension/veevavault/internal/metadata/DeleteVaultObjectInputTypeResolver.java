/*
 * Resolves the input type for deleting records of the vault object picked as metadata key,
 * checking the key and then delegating to a BaseMetadataResolver helper with fixed arguments for
 * this operation.
 */
package org.mule.extension.veevavault.internal.metadata;

import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.FailureCode;
import org.mule.runtime.api.metadata.resolving.InputTypeResolver;

/**
 * <p> The DeleteVaultObjectInputTypeResolver class is responsible for returning the
 * input Metadata schema attached to the Delete Vault Object operation. </p>
 */
public class DeleteVaultObjectInputTypeResolver extends BaseMetadataResolver implements InputTypeResolver<String> {

  @Override
  public String getCategoryName() {
    // Shared with DeleteVaultObjectTypeKeysResolver and DeleteVaultObjectOutputTypeResolver so
    // keys and types resolve under one category.
    return "delete-vault-object";
  }

  @Override
  public MetadataType getInputMetadata(MetadataContext context, String objectName)
      throws MetadataResolvingException, ConnectionException {
    // An empty key, as when no object has been chosen yet, fails here with INVALID_METADATA_KEY
    // before any vault lookup.
    if(objectName.isEmpty()) {
      throw new MetadataResolvingException("No Metadata available for an empty Vault Object Option",
                                           FailureCode.INVALID_METADATA_KEY);
    }
    // The null, "DELETE" and "INPUT" arguments are fixed; GetVaultObjectInputTypeResolver calls
    // the same helper with "RETRIEVE" and "OUTPUT".
    return getVaultObjectInputMetadataFromVault(context, objectName, null, "DELETE", "INPUT");

  }
}
