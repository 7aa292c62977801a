/*
 * Gives a delete operation an input type that is always an object with a single string "id" field,
 * with the chosen entity key as the type id. Building it needs no connection, although listing the
 * keys through the inherited getKeys does.
 */
package org.mule.extension.microsoftdynamics365.internal.metadata;

import org.mule.metadata.api.builder.ObjectTypeBuilder;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.resolving.InputTypeResolver;
import org.mule.runtime.api.metadata.resolving.TypeKeysResolver;

public class DeleteEntityMetadataResolver extends AbstractEntityMetadataResolver
        implements InputTypeResolver<String>, TypeKeysResolver {

    @Override
    public String getResolverName() {
        return DeleteEntityMetadataResolver.class.getName();
    }

    @Override
    public MetadataType getInputMetadata(MetadataContext metadataContext, String entityKey) {
        ObjectTypeBuilder typeBuilder = metadataContext.getTypeBuilder().objectType().id(entityKey);
        typeBuilder.addField().label("id").key("id").value().stringType();
        return typeBuilder.build();
    }

    @Override
    public String getCategoryName() {
        return "DeleteEntityMetadataResolver";
    }
}
