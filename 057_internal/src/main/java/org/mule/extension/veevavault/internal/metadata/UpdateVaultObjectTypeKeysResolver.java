/*
 * Lists the selectable Vault object names for the update-vault-object operation by asking the
 * inherited helper for keys of kind "objects". Its category matches the update-vault-object input
 * and output resolvers, which receive the chosen key.
 */
package org.mule.extension.veevavault.internal.metadata;

import java.util.Set;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.TypeKeysResolver;

public class UpdateVaultObjectTypeKeysResolver extends BaseMetadataResolver implements TypeKeysResolver {

	@Override
	public String getCategoryName() {
		return "update-vault-object";
	}

	@Override
	public Set<MetadataKey> getKeys(MetadataContext context) throws MetadataResolvingException, ConnectionException {
		return getTypeKeysFromVault(context, "objects");
	}
}
