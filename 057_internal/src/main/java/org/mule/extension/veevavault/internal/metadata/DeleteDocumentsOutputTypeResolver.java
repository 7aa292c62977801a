/*
 * Provides a fixed output type for the Delete Documents operation from a JSON schema resource,
 * while its input type is built from the vault by DeleteDocumentsInputTypeResolver.
 */
package org.mule.extension.veevavault.internal.metadata;

import org.mule.extension.veevavault.internal.utils.VeevaVaultUtils;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;

/**
 * <p> The DeleteDocumentsOutputTypeResolver class is responsible for returning the
 * output Metadata schema attached to the Delete Document operation. </p>
 */
public class DeleteDocumentsOutputTypeResolver implements OutputTypeResolver<Object> {

  @Override
  public String getCategoryName() {
    // Same category as DeleteDocumentsInputTypeResolver; changing one without the other splits the
    // operation's metadata.
    return "delete-documents";
  }

  @Override
  public MetadataType getOutputType(MetadataContext metadataContext, Object documentOption)
      throws MetadataResolvingException, ConnectionException {

    // documentOption is ignored, so the response type does not vary with the selection.
    return VeevaVaultUtils.getMetadataTypeFromResource("metadata/veevavault-documents-response-schema.json",
                                                       "Delete Documents Response");
  }
}
