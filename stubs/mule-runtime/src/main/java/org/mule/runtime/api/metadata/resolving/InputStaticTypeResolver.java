package org.mule.runtime.api.metadata.resolving;

import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.metadata.MetadataContext;

/** Stand-in: an input resolver whose type is fixed, whatever the key. */
public abstract class InputStaticTypeResolver implements InputTypeResolver<Object> {

  public abstract MetadataType getStaticMetadata();

  @Override
  public MetadataType getInputMetadata(MetadataContext context, Object key) {
    return getStaticMetadata();
  }

  @Override
  public String getCategoryName() {
    return "MULE_STATIC";
  }
}
