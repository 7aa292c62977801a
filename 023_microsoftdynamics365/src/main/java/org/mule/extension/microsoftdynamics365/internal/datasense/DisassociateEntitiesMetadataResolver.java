package org.mule.extension.microsoftdynamics365.internal.datasense;

import java.util.Set;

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
 * <li>Operation disassociates records, taking an entity id and a list of attributes.</li>
 * </ul>
 * </>
 */
public class DisassociateEntitiesMetadataResolver extends AbstractEntityMetadataResolver implements InputTypeResolver<String>, TypeKeysResolver {

  @Override
  public String getResolverName() {
    return DisassociateEntitiesMetadataResolver.class.getName();
  }

  /**
   * Fixed shape: a string "entityId" and an "attributes" list of strings. The metadata key only
   * becomes the type id.
   */
  @Override
  public MetadataType getInputMetadata(MetadataContext metadataContext, String metadataKey) throws MetadataResolvingException, ConnectionException {
    return super.getInputMetadataForDisassociate(metadataContext, metadataKey);
  }

  @Override
  public Set<MetadataKey> getKeys(MetadataContext metadataContext) throws MetadataResolvingException, ConnectionException {
    // Keys are the entity logical names, the same set used by the create and delete resolvers.
    return super.getEntityTypes(metadataContext);
  }

  @Override
  public String getCategoryName() {
    return "DisassociateEntitiesMetadataCategory";
  }

}
