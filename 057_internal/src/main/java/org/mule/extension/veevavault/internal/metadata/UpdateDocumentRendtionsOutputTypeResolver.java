/*
 * Supplies the output type for the update-document-renditions operation from a bundled response
 * schema. It uses the same category name as the matching input resolver, so the two can serve one
 * operation.
 */
package org.mule.extension.veevavault.internal.metadata;

import org.mule.extension.veevavault.internal.utils.VeevaVaultUtils;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;

public class UpdateDocumentRendtionsOutputTypeResolver implements OutputTypeResolver<Object> {

	@Override
	public String getCategoryName() {
		return "update-document-renditions";
	}

  @Override
  public MetadataType getOutputType(MetadataContext context, Object renditionsOption)
      throws MetadataResolvingException, ConnectionException {
    // The result never depends on the key or context; only the schema path differs from the input
    // resolver.
    return VeevaVaultUtils.getMetadataTypeFromResource("metadata/veevavault-update-document-renditions-response-schema.json",
        "Update Document Renditions");
  }
}
