/*
 * Gives a disassociate operation its input type by delegating to getInputMetadataForDisassociate:
 * an object with a string "entityId" and an "attributes" array of strings, the same for every
 * entity. The chosen key only becomes the type id, while the inherited getKeys supplies entity
 * names over the connection.
 */
package org.mule.extension.microsoftdynamics365.internal.metadata;

import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.InputTypeResolver;
import org.mule.runtime.api.metadata.resolving.TypeKeysResolver;

public class DisassociateEntitiesMetadataResolver extends AbstractEntityMetadataResolver
        implements InputTypeResolver<String>, TypeKeysResolver {

    @Override
    public String getResolverName() {
        return DisassociateEntitiesMetadataResolver.class.getName();
    }

    @Override
    public MetadataType getInputMetadata(MetadataContext metadataContext, String metadataKey) throws MetadataResolvingException, ConnectionException {
        return getInputMetadataForDisassociate(metadataContext, metadataKey);
    }

    @Override
    public String getCategoryName() {
        return "DisassociateEntitiesMetadataCategory";
    }
}
