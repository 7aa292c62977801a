package org.mule.extension.microsoftdynamics365.internal.datasense;

import java.util.Set;

import org.mule.metadata.api.builder.ObjectTypeBuilder;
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
 * <li>Operation either needs to delete by id.</li>
 * </ul>
 * </>
 */
public class DeleteEntityMetadataResolver extends AbstractEntityMetadataResolver implements InputTypeResolver<String>, TypeKeysResolver {

  @Override
  public String getResolverName() {
    return DeleteEntityMetadataResolver.class.getName();
  }

  /**
   * Deleting needs only the record id, so the input is one string field "id" with no attribute
   * request. The entity key only becomes the type id.
   */
  @Override
  public MetadataType getInputMetadata(MetadataContext metadataContext, String entityKey) throws MetadataResolvingException, ConnectionException {
    ObjectTypeBuilder typeBuilder = metadataContext.getTypeBuilder().objectType().id(entityKey);
    typeBuilder.addField().label("id").key("id").value().stringType();
    return typeBuilder.build();
  }

  @Override
  public Set<MetadataKey> getKeys(MetadataContext metadataContext) throws MetadataResolvingException, ConnectionException {
    // Listing keys still needs a connection, even though the input type does not.
    return super.getEntityTypes(metadataContext);
  }

  @Override
  public String getCategoryName() {
    return "DeleteEntityMetadataResolver";
  }

}
