package org.mule.extension.veevavault.internal.metadata;

import java.util.Set;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.TypeKeysResolver;

/**
 * <p> The PickListsTypeKeysResolver fetches the picklists
 * from vault as the metadata keys of the Get Picklist details operation. </p>
 */
public class PickListsTypeKeysResolver extends BaseMetadataResolver implements TypeKeysResolver {

  /**
   * This must equal the category of PicklistsDetailsOutputResolver, which receives the chosen key.
   */
  @Override
  public String getCategoryName() {
    return "get-picklists";
  }

  @Override
  public Set<MetadataKey> getKeys(MetadataContext context)
      throws MetadataResolvingException, ConnectionException {

    // Each entry of the "picklists" listing becomes a key, and the chosen one arrives later as
    // picklistName.
    return getTypeKeysFromVault(context, "picklists");
  }
}
