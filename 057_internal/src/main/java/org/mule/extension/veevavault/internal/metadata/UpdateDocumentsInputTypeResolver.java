/*
 * Resolves the update-documents input type by passing the metadata context and the action "UPDATE"
 * to the inherited getDocumentInputMetadataFromVault helper. documentOption is never read, so the
 * type depends only on what that helper returns.
 */
package org.mule.extension.veevavault.internal.metadata;

import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.InputTypeResolver;

public class UpdateDocumentsInputTypeResolver extends BaseMetadataResolver implements InputTypeResolver<Object> {

	@Override
	public String getCategoryName() {
		return "update-documents";
	}

  @Override
  public MetadataType getInputMetadata(MetadataContext context, Object documentOption)
      throws MetadataResolvingException, ConnectionException {
    return getDocumentInputMetadataFromVault(context, "UPDATE");
  }
}
