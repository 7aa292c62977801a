package org.mule.runtime.extension.api.metadata;

import java.util.Collections;
import java.util.Set;

import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.resolving.QueryEntityResolver;

/** Stand-in for the host's query entity resolver that knows no entities. */
public class NullQueryMetadataResolver implements QueryEntityResolver {

  @Override
  public String getCategoryName() {
    return "NullQueryMetadataResolverCategory";
  }

  @Override
  public Set<MetadataKey> getEntityKeys(MetadataContext context) {
    return Collections.emptySet();
  }

  @Override
  public MetadataType getEntityMetadata(MetadataContext context, String key) {
    return null;
  }
}
