/*
 * Supplies the input type for a create operation on many records: the chosen key is an entity
 * logical name, and the input is an array of objects whose fields are that entity's attributes
 * flagged valid for create. Key listing comes from the inherited getKeys, which reads entity
 * logical names over the connection.
 */
package org.mule.extension.microsoftdynamics365.internal.metadata;

import org.mule.extension.microsoftdynamics365.internal.utils.EntityProperty;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.InputTypeResolver;
import org.mule.runtime.api.metadata.resolving.TypeKeysResolver;

public class CreateEntitiesMetadataResolver extends AbstractEntityMetadataResolver
        implements InputTypeResolver<String>, TypeKeysResolver {

    @Override
    public String getResolverName() {
        return CreateEntitiesMetadataResolver.class.getName();
    }

    @Override
    public MetadataType getInputMetadata(MetadataContext metadataContext, String metadataKey) throws MetadataResolvingException, ConnectionException {
        // The key serves both as the entity to describe and as the id of the array items.
        return getListEntityAttributes(metadataKey, metadataContext, EntityProperty.IS_VALID_FOR_CREATE);
    }

    @Override
    public String getCategoryName() {
        return "CreateEntitiesMetadataResolver";
    }
}
