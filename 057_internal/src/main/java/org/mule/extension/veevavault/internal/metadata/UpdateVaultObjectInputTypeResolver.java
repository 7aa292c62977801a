/*
 * Resolves the update-vault-object input type for the chosen object name. After rejecting an empty
 * name, it delegates to the inherited Vault object helper with action "UPDATE" and direction
 * "INPUT".
 */
package org.mule.extension.veevavault.internal.metadata;

import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.FailureCode;
import org.mule.runtime.api.metadata.resolving.InputTypeResolver;

public class UpdateVaultObjectInputTypeResolver extends BaseMetadataResolver implements InputTypeResolver<String> {

	@Override
	public String getCategoryName() {
		return "update-vault-object";
	}

	@Override
	public MetadataType getInputMetadata(MetadataContext context, String objectName)
			throws MetadataResolvingException, ConnectionException {
    // An empty key means no object was picked, so it fails with INVALID_METADATA_KEY instead of
    // calling the helper with an empty name.
    if (objectName.isEmpty()) {
      throw new MetadataResolvingException("No Metadata available for an empty Vault Object Option",
          FailureCode.INVALID_METADATA_KEY);
    }

		// The third helper argument is passed as null here.
		return getVaultObjectInputMetadataFromVault(context, objectName, null, "UPDATE",
				"INPUT");
	}
}
