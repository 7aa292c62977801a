/*
 * Returns a fixed output type for the update-documents operation, read from the documents response
 * schema resource. Unlike the input resolver, it makes no inherited helper call and ignores both
 * the context and the key.
 */
package org.mule.extension.veevavault.internal.metadata;

import org.mule.extension.veevavault.internal.utils.VeevaVaultUtils;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;

public class UpdateDocumentsOutputTypeResolver implements OutputTypeResolver<Object> {

	@Override
	public String getCategoryName() {
		return "update-documents";
	}

  @Override
  public MetadataType getOutputType(MetadataContext metadataContext, Object documentOption)
      throws MetadataResolvingException, ConnectionException {
    // The label "Update Documents Response" goes with the schema path to the shared loader.
    return VeevaVaultUtils.getMetadataTypeFromResource("metadata/veevavault-documents-response-schema.json",
        "Update Documents Response");
  }

}
