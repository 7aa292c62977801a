/*
 * Lists the audit types that a user can pick as the metadata key for the audit-details operation.
 * The list is fetched from the Vault through the base resolver's helper.
 */
package org.mule.extension.veevavault.internal.metadata;

import java.util.Set;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.TypeKeysResolver;

public class AuditDetailsTypeKeysResolver extends BaseMetadataResolver implements TypeKeysResolver {

  @Override
  public String getCategoryName() {
    return "get-audit-details";
  }

  @Override
  public Set<MetadataKey> getKeys(MetadataContext context) throws MetadataResolvingException, ConnectionException {
    // "audittrails" names what the helper asks the Vault for; each key it returns is later passed
    // as auditType to the output resolver.
    return getTypeKeysFromVault(context, "audittrails");
  }
}
