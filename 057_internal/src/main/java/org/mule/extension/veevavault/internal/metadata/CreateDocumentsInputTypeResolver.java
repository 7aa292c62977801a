/*
 * Resolves the input type for document creation by asking the Vault document properties endpoint
 * through BaseMetadataResolver with the CREATE option.
 */
package org.mule.extension.veevavault.internal.metadata;

import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.InputTypeResolver;

/**
 * MetadataResolver for creating documents. This resolver resolves the Input Metadata.
 */

public class CreateDocumentsInputTypeResolver extends BaseMetadataResolver implements InputTypeResolver<Object> {

  @Override
  public String getCategoryName() {
    return "create-documents";
  }

  @Override
  public MetadataType getInputMetadata(MetadataContext context, Object documentOption)
      throws MetadataResolvingException, ConnectionException {

    // The passed documentOption is ignored; the CREATE rules (editable or required, no Autonumber
    // or id) always apply.
    return getDocumentInputMetadataFromVault(context, "CREATE");
  }
}
