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
 * <li>Operation either supports create operation o concrete records.</li>
 * <li>However, this class prepared for mass data loading. Generates the same metadata,
 * but as a list instead of a single field.</li>
 * </ul>
 * </>
 */
public class CreateEntitiesMetadataResolver extends AbstractEntityMetadataResolver implements InputTypeResolver<String>, TypeKeysResolver {

  /**
   * The fully qualified class name is the resolver name.
   */
  @Override
  public String getResolverName() {
    return CreateEntitiesMetadataResolver.class.getName();
  }

  /**
   * Same attributes as the single-record create, filtered by IS_VALID_FOR_CREATE, but wrapped in
   * an array so one call carries many records. The key is both the logical name and the item type
   * id.
   */
  @Override
  public MetadataType getInputMetadata(MetadataContext metadataContext, String metadataKey) throws MetadataResolvingException, ConnectionException {
    return super.getListEntityAttributes(metadataKey, metadataContext, EntityProperty.IS_VALID_FOR_CREATE);
  }

  /**
   * The keys are the entity logical names, and listing them needs a connection.
   */
  @Override
  public Set<MetadataKey> getKeys(MetadataContext metadataContext) throws MetadataResolvingException, ConnectionException {
    return super.getEntityTypes(metadataContext);
  }

  @Override
  public String getCategoryName() {
    return "CreateEntitiesMetadataResolver";
  }

}
