/*
 * Supplies a fixed input type for creating document renditions by loading a bundled JSON schema;
 * the operation's key value and the context are not used.
 */
package org.mule.extension.veevavault.internal.metadata;

import org.mule.extension.veevavault.internal.utils.VeevaVaultUtils;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.InputTypeResolver;

/**
 * MetadataResolver for creating document renditions. This resolver resolves the Input Metadata
 */

public class CreateDocumentRenditionsInputTypeResolver implements InputTypeResolver<Object> {

  @Override
  public String getCategoryName() {
    // Shares this category name with the matching output resolver so both resolve in the same
    // metadata category.
    return "create-document-renditions";
  }

  @Override
  public MetadataType getInputMetadata(MetadataContext context, Object renditionsOption)
      throws MetadataResolvingException, ConnectionException {
    // Loaded from the classpath resource on each call; no connection or request is involved.
    return VeevaVaultUtils.getMetadataTypeFromResource("metadata/veevavault-create-document-renditions-schema.json",
                                                       "Create Document Renditions");
  }
}
