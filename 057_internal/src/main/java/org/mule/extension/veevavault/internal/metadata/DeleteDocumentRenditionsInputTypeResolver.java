/*
 * Gives the Delete Document Renditions operation its input type from a bundled JSON schema,
 * without opening a connection or calling the vault.
 */
package org.mule.extension.veevavault.internal.metadata;

import org.mule.extension.veevavault.internal.utils.VeevaVaultUtils;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.InputTypeResolver;

/**
 * <p> The DeleteDocumentRenditionsInputTypeResolver class is responsible for returning the
 * input Metadata schema attached to the Delete Document Renditions operation. </p>
 */
public class DeleteDocumentRenditionsInputTypeResolver implements InputTypeResolver<Object> {

  @Override
  public String getCategoryName() {
    // Must match the category of DeleteDocumentRenditionsOutputTypeResolver, since Mule groups an
    // operation's resolvers by this name.
    return "delete-document-renditions";
  }

  @Override
  public MetadataType getInputMetadata(MetadataContext context, Object renditionsOption)
      throws MetadataResolvingException, ConnectionException {

    // renditionsOption is ignored, so every option value yields the same type; this input schema
    // path differs from the bulk response schema used for output.
    return VeevaVaultUtils.getMetadataTypeFromResource("metadata/veevavault-delete-document-renditions-schema.json",
                                                       "Delete Document Renditions");
  }
}
