package org.mule.extension.salesforce.internal.metadata;

import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.java.api.JavaTypeLoader;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;

/**
 * The output type of the result list of a bulk query batch: the ids of its results.
 */
public class QueryResultListMetadataResolver implements OutputTypeResolver<Object> {

  @Override
  public String getCategoryName() {
    return "QueryResultListMetadataResolver";
  }

  @Override
  public MetadataType getOutputType(MetadataContext metadataContext, Object key) {
    BaseTypeBuilder typeBuilder = new BaseTypeBuilder(JavaTypeLoader.JAVA);
    return typeBuilder.arrayType().of(typeBuilder.stringType()).build();
  }
}
