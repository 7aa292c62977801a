package org.mule.extension.veevavault.internal.metadata;

import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.InputTypeResolver;

/**
 * <p> The DeleteDocumentsInputTypeResolver class is responsible for returning the
 * input Metadata schema attached to the Delete Document operation. </p>
 */
public class DeleteDocumentsInputTypeResolver extends BaseMetadataResolver implements InputTypeResolver<Object> {

  /**
   * This must match the category of DeleteDocumentsOutputTypeResolver, because both resolvers
   * describe the Delete Documents operation.
   */
  @Override
  public String getCategoryName() {
    return "delete-documents";
  }

  @Override
  public MetadataType getInputMetadata(MetadataContext metadataContext, Object documentOption)
      throws MetadataResolvingException, ConnectionException {

    // Unlike the output side, the input shape is built from the vault for the DELETE action
    // instead of from a bundled schema.
    return getDocumentInputMetadataFromVault(metadataContext, "DELETE");
  }
}
