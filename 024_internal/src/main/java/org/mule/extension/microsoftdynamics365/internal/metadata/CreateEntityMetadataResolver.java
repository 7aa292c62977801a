/*
 * Supplies the input type for creating a single record: the chosen key is an entity logical name,
 * and the input is one object holding that entity's attributes flagged valid for create. The
 * inherited getKeys provides the selectable entity names, which it reads over the connection.
 */
package org.mule.extension.microsoftdynamics365.internal.metadata;

import org.mule.extension.microsoftdynamics365.internal.utils.EntityProperty;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.InputTypeResolver;
import org.mule.runtime.api.metadata.resolving.TypeKeysResolver;

public class CreateEntityMetadataResolver extends AbstractEntityMetadataResolver
        implements InputTypeResolver<String>, TypeKeysResolver {

    @Override
    public String getResolverName() {
        return CreateEntityMetadataResolver.class.getName();
    }

    @Override
    public MetadataType getInputMetadata(MetadataContext metadataContext, String metadataKey) throws MetadataResolvingException, ConnectionException {
        // The key is passed twice, as the entity to look up and as the id of the resulting object
        // type.
        return getEntityAttributes(metadataKey, metadataKey, metadataContext, EntityProperty.IS_VALID_FOR_CREATE);
    }

    @Override
    public String getCategoryName() {
        return "CreateEntityMetadataCategory";
    }
}
