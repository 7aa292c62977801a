/*
 * Wraps another provider so that its type becomes the item type of an array; the structured
 * provider applies this wrapper to collection-valued properties.
 */
package org.mule.extension.internal.datasense.provider;

import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;

public class CollectionTypeMetadataProvider extends AbstractMetadataProvider {
  private MetadataProvider metadataProvider;

  public CollectionTypeMetadataProvider(MetadataProvider metadataProvider, MetadataContext metadataContext) {
    super(null, metadataContext);
    this.metadataProvider = metadataProvider;
  }

  @Override
  public MetadataType getMetadataType() throws MetadataResolvingException {
    // The inner provider is resolved on each call, and any MetadataResolvingException it raises
    // passes straight through.
    return typeBuilder
        .arrayType()
        .of(metadataProvider.getMetadataType())
        .build();
  }
}
