/*
 * Supplies the output type of the create-object-records operation from a fixed JSON schema
 * resource, so the type is the same on every call and the vault is never queried.
 */
package org.mule.extension.veevavault.internal.metadata;

import org.mule.extension.veevavault.internal.utils.VeevaVaultUtils;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;

/**
 * <p> The CreateVaultObjectOutputTypeResolver class is responsible for returning the
 * output Metadata schema attached to the Create Vault Object operation. </p>
 */
public class CreateVaultObjectOutputTypeResolver implements OutputTypeResolver<Object> {

  @Override
  public String getCategoryName() {
    // Same category as CreateVaultObjectTypeKeysResolver; Mule pairs the key and type resolvers of
    // one operation by this string, so both must change together.
    return "create-object-records";
  }

  @Override
  public MetadataType getOutputType(MetadataContext metadataContext, Object input)
      throws MetadataResolvingException, ConnectionException {

    // The input argument is not read; the second argument is the display label handed to
    // VeevaVaultUtils with the schema path.
    return VeevaVaultUtils.getMetadataTypeFromResource("metadata/veevavault-create-vault-object-response-schema.json",
                                                       "Create Vault Object");

  }
}
