package org.mule.extension.veevavault.internal.metadata;

import java.util.Set;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.TypeKeysResolver;

/**
 * <p> The DeleteVaultObjectTypeKeysResolver fetches the vault objects
 * from vault as the metadata keys of the Delete Vault Object operation. </p>
 */
public class DeleteVaultObjectTypeKeysResolver extends BaseMetadataResolver implements TypeKeysResolver {

  /**
   * This groups these keys with the Delete Vault Object input and output resolvers, which declare
   * the same name.
   */
  @Override
  public String getCategoryName() {
    return "delete-vault-object";
  }

  @Override
  public Set<MetadataKey> getKeys(MetadataContext context)
      throws MetadataResolvingException, ConnectionException {

    // This uses the same "objects" listing as the create and get operations, so all three offer
    // the same choices.
    return getTypeKeysFromVault(context, "objects");
  }

}
