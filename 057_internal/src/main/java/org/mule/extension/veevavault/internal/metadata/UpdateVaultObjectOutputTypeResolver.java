/*
 * Gives the update-vault-object operation a fixed output type from the update response schema. The
 * input type varies with the chosen object, but objectOption is never read here, so every object
 * name yields this same output type.
 */
package org.mule.extension.veevavault.internal.metadata;

import org.mule.extension.veevavault.internal.utils.VeevaVaultUtils;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;

public class UpdateVaultObjectOutputTypeResolver implements OutputTypeResolver<Object> {

	@Override
	public String getCategoryName() {
		return "update-vault-object";
	}

  @Override
  public MetadataType getOutputType(MetadataContext metadataContext, Object objectOption)
      throws MetadataResolvingException, ConnectionException {
    return VeevaVaultUtils.getMetadataTypeFromResource("metadata/veevavault-update-vault-object-response-schema.json",
        "Update Vault Object");
  }

}
