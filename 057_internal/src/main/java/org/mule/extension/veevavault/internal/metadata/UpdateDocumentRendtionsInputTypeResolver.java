/*
 * Supplies the input type for the update-document-renditions operation by loading one bundled JSON
 * schema resource, so every key value yields the same type.
 */
package org.mule.extension.veevavault.internal.metadata;

import org.mule.extension.veevavault.internal.utils.VeevaVaultUtils;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.InputTypeResolver;

public class UpdateDocumentRendtionsInputTypeResolver implements InputTypeResolver<Object> {

	@Override
	public String getCategoryName() {
		return "update-document-renditions";
	}

  @Override
  public MetadataType getInputMetadata(MetadataContext context, Object renditionsOption)
      throws MetadataResolvingException, ConnectionException {
    // The renditionsOption key and the context are never read; only the schema path and the label
    // go to the shared utility.
    return VeevaVaultUtils.getMetadataTypeFromResource("metadata/veevavault-update-document-renditions-schema.json",
        "Update Document Renditions");
  }
}
