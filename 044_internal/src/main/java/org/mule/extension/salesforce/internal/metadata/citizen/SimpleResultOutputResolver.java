/*
 * Reports the output of an operation as the SimpleResult class, loaded through the context's type
 * loader, under the same SObjectMetadataCategory that the create and Id-required input resolvers
 * use.
 */
package org.mule.extension.salesforce.internal.metadata.citizen;

import org.mule.extension.salesforce.internal.operation.citizen.SimpleResult;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;

/**
 * Output metadata resolver returning the {@link SimpleResult} type
 *
 */
public class SimpleResultOutputResolver implements OutputTypeResolver<String> {

  @Override
  public String getResolverName() {
    return getClass().getName();
  }

  @Override
  public String getCategoryName() {
    return "SObjectMetadataCategory";
  }

  @Override
  public MetadataType getOutputType(MetadataContext context, String key) {
    // The key is ignored, so every object type yields the same output type.
    return context.getTypeLoader().load(SimpleResult.class);
  }
}
