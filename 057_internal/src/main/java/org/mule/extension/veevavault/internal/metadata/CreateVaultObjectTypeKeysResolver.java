package org.mule.extension.veevavault.internal.metadata;

import java.util.Set;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.TypeKeysResolver;

/**
 * <p> The CreateVaultObjectTypeKeysResolver fetches the vault objects
 * from vault as the metadata keys of the Create Vault Object operation. </p>
 */
public class CreateVaultObjectTypeKeysResolver extends BaseMetadataResolver implements TypeKeysResolver {

  /**
   * This name is shared with CreateVaultObjectOutputTypeResolver so that the keys and the output
   * metadata serve the same operation.
   */
  @Override
  public String getCategoryName() {
    return "create-object-records";
  }

  @Override
  public Set<MetadataKey> getKeys(MetadataContext context)
      throws MetadataResolvingException, ConnectionException {

    // Keys are read from the vault, not from a bundled file. The "objects" listing is the same one
    // the delete and get operations use.
    return getTypeKeysFromVault(context, "objects");

  }
}
