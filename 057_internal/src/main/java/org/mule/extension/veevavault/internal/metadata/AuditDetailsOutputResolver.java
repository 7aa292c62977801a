/*
 * Supplies the output type of the audit-details operation for one audit type chosen by the user.
 * The type is built by the base resolver's helper, which queries the Vault through the metadata
 * context.
 */
package org.mule.extension.veevavault.internal.metadata;

import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;

public class AuditDetailsOutputResolver extends BaseMetadataResolver implements OutputTypeResolver<String> {

  @Override
  public String getCategoryName() {
    return "get-audit-details";
  }

  @Override
  public MetadataType getOutputType(MetadataContext metadataContext, String auditType) throws MetadataResolvingException, ConnectionException {
    // auditType is one of the keys returned by the keys resolver.
    return getAuditOutputMetadataFromVault(metadataContext,  auditType);
  }
}
