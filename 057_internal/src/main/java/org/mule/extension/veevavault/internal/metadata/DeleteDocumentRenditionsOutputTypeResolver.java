/*
 * Returns the output type of the Delete Document Renditions operation from a fixed bulk-response
 * JSON schema resource, independent of the chosen option.
 */
package org.mule.extension.veevavault.internal.metadata;

import org.mule.extension.veevavault.internal.utils.VeevaVaultUtils;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;

/**
 * <p> The DeleteDocumentRenditionsOutputTypeResolver class is responsible for returning the
 * output Metadata schema attached to the Delete Document Renditions operation. </p>
 */
public class DeleteDocumentRenditionsOutputTypeResolver implements OutputTypeResolver<Object> {

  @Override
  public String getCategoryName() {
    // Shared with DeleteDocumentRenditionsInputTypeResolver so both resolvers of the operation
    // fall in one metadata category.
    return "delete-document-renditions";
  }

  @Override
  public MetadataType getOutputType(MetadataContext context, Object renditionsOption)
      throws MetadataResolvingException, ConnectionException {

    // The renditionsOption argument is not used; the label matches the one the input resolver
    // passes for the same operation.
    return VeevaVaultUtils.getMetadataTypeFromResource("metadata/veevavault-document-renditions-bulk-response-schema.json",
                                                       "Delete Document Renditions");
  }
}
