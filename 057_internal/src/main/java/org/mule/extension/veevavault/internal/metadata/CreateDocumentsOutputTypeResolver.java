/*
 * Supplies a fixed output type for document creation by loading a bundled JSON response schema,
 * with no connection or request.
 */
package org.mule.extension.veevavault.internal.metadata;

import org.mule.extension.veevavault.internal.utils.VeevaVaultUtils;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;

/**
 * MetadataResolver for creating documents. This resolver resolves the Output Metadata.
 */

public class CreateDocumentsOutputTypeResolver implements OutputTypeResolver<Object> {

  @Override
  public String getCategoryName() {
    // Same category as CreateDocumentsInputTypeResolver, pairing the dynamic input type with this
    // static output type.
    return "create-documents";
  }

  @Override
  public MetadataType getOutputType(MetadataContext metadataContext, Object documentOption)
      throws MetadataResolvingException, ConnectionException {

    // The context and documentOption are unused; the result does not depend on which documents are
    // created.
    return VeevaVaultUtils.getMetadataTypeFromResource("metadata/veevavault-documents-response-schema.json",
                                                       "Create Documents Response");
  }
}
