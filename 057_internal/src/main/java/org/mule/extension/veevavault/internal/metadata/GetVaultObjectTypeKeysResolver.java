package org.mule.extension.veevavault.internal.metadata;

import java.util.Set;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.TypeKeysResolver;

/**
 * <p> The GetVaultObjectTypeKeysResolver fetches the vault objects
 * from vault as the metadata keys of the Get Vault Object operation. </p>
 */
public class GetVaultObjectTypeKeysResolver extends BaseMetadataResolver implements TypeKeysResolver {

  public String getCategoryName() {
    return "get-vault-object";
  }

  @Override
  public Set<MetadataKey> getKeys(MetadataContext context)
      throws MetadataResolvingException, ConnectionException {

    // This uses the same "objects" listing as the create and delete keys resolvers.
    return getTypeKeysFromVault(context, "objects");
  }

}
