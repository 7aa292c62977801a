/*
 * Produces the output type for the picklist chosen as metadata key by handing its name to a
 * BaseMetadataResolver helper.
 */
package org.mule.extension.veevavault.internal.metadata;

import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;

/**
 * <p> The PicklistsDetailsOutputResolver class is responsible for returning
 * output metadata for Get Picklist details operation. </p>
 */
public class PicklistsDetailsOutputResolver extends BaseMetadataResolver implements OutputTypeResolver<String> {

  @Override
  public String getCategoryName() {
    // Same category as PickListsTypeKeysResolver, which lists the picklist names offered as keys
    // here.
    return "get-picklists";
  }

  @Override
  public MetadataType getOutputType(MetadataContext metadataContext, String picklistName)
      throws MetadataResolvingException, ConnectionException {

    // picklistName is forwarded unchanged; no empty check is made before delegating.
    return getPicklistsOutputMetadataFromVault(metadataContext, picklistName);
  }
}
