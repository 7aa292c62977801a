package org.mule.runtime.api.metadata.resolving;

import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.metadata.MetadataContext;

/** Stand-in: an output resolver whose type is fixed, whatever the key. */
public abstract class OutputStaticTypeResolver implements OutputTypeResolver<Object> {

  public abstract MetadataType getStaticMetadata();

  @Override
  public MetadataType getOutputType(MetadataContext context, Object key) {
    return getStaticMetadata();
  }

  @Override
  public String getCategoryName() {
    return "MULE_STATIC";
  }
}
