package org.mule.extension.salesforce.internal.metadata.citizen;

import org.mule.extension.salesforce.internal.metadata.util.MetadataUtil;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.InputTypeResolver;

/**
 * Input metadata resolver with the Id field required
 *
 */
public class SObjectWithRequiredIdMetadataResolver implements InputTypeResolver<String> {

  /**
   * Name of the field marked required in the input type. It must match the SObject field name
   * exactly, including case.
   */
  public static final String IDENTIFIER = "Id";

  /**
   * Returns the category of {@link InputTypeResolver} to be used
   */
  @Override
  public String getCategoryName() {
    // Same category as the other SObject resolvers, so they share one key set.
    return "SObjectMetadataCategory";
  }

  /**
   * Returns the resolver name of {@link InputTypeResolver} to be used
   */
  @Override
  public String getResolverName() {
    return getClass().getName();
  }

  /**
   * Uses the metadataKey parameter as the object type to build the input metadata
   */
  @Override
  public MetadataType getInputMetadata(MetadataContext metadataContext, String metadataKey)
      throws MetadataResolvingException, ConnectionException {
    // Unlike the create resolver, this marks the "Id" field required in the built input type.
    return MetadataUtil.buildInputMetadataWithRequiredIdForSObject(metadataContext, metadataKey, IDENTIFIER);
  }
}
