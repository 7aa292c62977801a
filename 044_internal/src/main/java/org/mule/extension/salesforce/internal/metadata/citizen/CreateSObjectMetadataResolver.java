package org.mule.extension.salesforce.internal.metadata.citizen;

import org.mule.extension.salesforce.internal.metadata.util.MetadataUtil;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.InputTypeResolver;

/**
 * Input metadata resolver for creating an SObject
 *
 */
public class CreateSObjectMetadataResolver implements InputTypeResolver<String> {

  /**
   * Returns the category of {@link InputTypeResolver} to be used
   */
  @Override
  public String getCategoryName() {
    // Same category string as the other SObject resolvers, so they all work from one set of
    // metadata keys.
    return "SObjectMetadataCategory";
  }

  /**
   * Returns the resolver name of {@link InputTypeResolver} to be used
   */
  @Override
  public String getResolverName() {
    // The class name keeps this resolver name distinct from the other resolvers in the category.
    return getClass().getName();
  }

  /**
   * Uses the metadataKey parameter as the object type to build the input metadata
   */
  @Override
  public MetadataType getInputMetadata(MetadataContext metadataContext, String metadataKey)
      throws MetadataResolvingException, ConnectionException {
    // The key is passed through unchanged as the SObject type name, and no field is forced to be
    // required.
    return MetadataUtil.buildInputMetadataForCreateSObject(metadataContext, metadataKey);
  }
}
