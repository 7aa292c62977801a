/*
 * Returns the Delete Vault Object output type from a fixed JSON schema resource, so it needs
 * neither the chosen object nor a connection.
 */
package org.mule.extension.veevavault.internal.metadata;

import org.mule.extension.veevavault.internal.utils.VeevaVaultUtils;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;

/**
 * <p> The DeleteVaultObjectOutputTypeResolver class is responsible for returning the
 * output Metadata schema attached to the Delete Vault Object operation. </p>
 */
public class DeleteVaultObjectOutputTypeResolver implements OutputTypeResolver<Object> {

  @Override
  public String getCategoryName() {
    // Must match the category of DeleteVaultObjectTypeKeysResolver and
    // DeleteVaultObjectInputTypeResolver.
    return "delete-vault-object";
  }


  @Override
  public MetadataType getOutputType(MetadataContext metadataContext, Object input)
      throws MetadataResolvingException, ConnectionException {

    // The input argument is not read; every object key gets the same response type.
    return VeevaVaultUtils.getMetadataTypeFromResource("metadata/veevavault-delete-vault-object-response-schema.json",
                                                       "Delete Vault Object");
  }
}
