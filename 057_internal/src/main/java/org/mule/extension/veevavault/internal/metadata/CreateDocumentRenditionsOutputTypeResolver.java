/*
 * Supplies a fixed output type for creating document renditions, loaded from a bundled
 * bulk-response JSON schema.
 */
package org.mule.extension.veevavault.internal.metadata;

import org.mule.extension.veevavault.internal.utils.VeevaVaultUtils;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;

/**
 * MetadataResolver for creating document renditions. This resolver resolves the Output Metadata
 */

public class CreateDocumentRenditionsOutputTypeResolver implements OutputTypeResolver<Object> {

  @Override
  public String getCategoryName() {
    // Must match the category of CreateDocumentRenditionsInputTypeResolver so both sides of the
    // operation resolve together.
    return "create-document-renditions";
  }

  @Override
  public MetadataType getOutputType(MetadataContext context, Object renditionsOption)
      throws MetadataResolvingException, ConnectionException {

    // The key value and context are ignored; every call gives the same schema.
    return VeevaVaultUtils.getMetadataTypeFromResource("metadata/veevavault-document-renditions-bulk-response-schema.json",
                                                       "Create Document Renditions");
  }
}
