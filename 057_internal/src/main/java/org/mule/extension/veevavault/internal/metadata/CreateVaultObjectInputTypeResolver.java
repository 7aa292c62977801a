/*
 * Resolves the input type for creating records of a chosen vault object. It rejects an empty
 * object name, then asks BaseMetadataResolver for every active field of that object, wrapped as an
 * array of records.
 */
package org.mule.extension.veevavault.internal.metadata;

import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.FailureCode;
import org.mule.runtime.api.metadata.resolving.InputTypeResolver;

/**
 * MetadataResolver for creating vault object records.
 */

public class CreateVaultObjectInputTypeResolver extends BaseMetadataResolver implements InputTypeResolver<String> {

  @Override
  public String getCategoryName() {
    return "create-object-records";
  }

  @Override
  public MetadataType getInputMetadata(MetadataContext context, String objectName)
      throws MetadataResolvingException, ConnectionException {

    // Empty Vault object
    if (objectName.isEmpty()) {
      throw new MetadataResolvingException("No Metadata available for an empty Vault Object Option",
                                           FailureCode.INVALID_METADATA_KEY);
    }

    // A null field list selects all active fields under the CREATE rule, and "INPUT" wraps the
    // record in an array.
    return getVaultObjectInputMetadataFromVault(context, objectName, null, "CREATE", "INPUT");
  }
}
