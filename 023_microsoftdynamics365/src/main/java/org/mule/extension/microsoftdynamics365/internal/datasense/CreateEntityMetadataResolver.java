package org.mule.extension.microsoftdynamics365.internal.datasense;

import java.util.Set;

import org.mule.extension.microsoftdynamics365.internal.utils.EntityProperty;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.InputTypeResolver;
import org.mule.runtime.api.metadata.resolving.TypeKeysResolver;

/**
 * Re-uses methods from @link{AbstractEntityMetadataResolver} class
 * that are common to some metadata resolvers.
 * <p>
 * Kept as a different class to be able to separate logic if needed in the future. The
 * reason for this is just to promote better segregation.
 * </p>
 * <p>
 * This should generate the same metadata for all the operations that
 * fit in the following description:
 * <ul>
 * <li>Operation supports the creation of a single record, described as a single object.</li>
 * </ul>
 * </>
 */
public class CreateEntityMetadataResolver extends AbstractEntityMetadataResolver implements InputTypeResolver<String>, TypeKeysResolver {

  @Override
  public String getResolverName() {
    return CreateEntityMetadataResolver.class.getName();
  }

  /**
   * The key is used both as the entity logical name and as the id of the object type. Only
   * attributes valid for create become fields, in a single object.
   */
  @Override
  public MetadataType getInputMetadata(MetadataContext metadataContext, String metadataKey) throws MetadataResolvingException, ConnectionException {
    return super.getEntityAttributes(metadataKey, metadataKey, metadataContext, EntityProperty.IS_VALID_FOR_CREATE);
  }

  @Override
  public Set<MetadataKey> getKeys(MetadataContext metadataContext) throws MetadataResolvingException, ConnectionException {
    // Keys come from the entity logical names, so resolving them needs a connection.
    return super.getEntityTypes(metadataContext);
  }

  @Override
  public String getCategoryName() {
    return "CreateEntityMetadataCategory";
  }

}
