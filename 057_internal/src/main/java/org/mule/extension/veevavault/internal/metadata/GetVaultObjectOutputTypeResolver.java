package org.mule.extension.veevavault.internal.metadata;

import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;

/**
 * <p> The GetVaultObjectOutputTypeResolver class is responsible for returning the
 * output Metadata schema attached to the Get Vault Object operation. </p>
 */
public class GetVaultObjectOutputTypeResolver extends BaseMetadataResolver implements OutputTypeResolver<String> {

  /**
   * This is the same category as GetVaultObjectTypeKeysResolver and
   * GetVaultObjectInputTypeResolver.
   */
  @Override
  public String getCategoryName() {
    return "get-vault-object";
  }

  @Override
  public MetadataType getOutputType(MetadataContext context, String objectName)
      throws MetadataResolvingException, ConnectionException {

    // Unlike the input side, an empty object name is not rejected here and goes to the helper as
    // it is.
    return getVaultObjectOutputMetadataFromVault(context, objectName, null,
                                                 "RETRIEVE", "OUTPUT");
  }
}
