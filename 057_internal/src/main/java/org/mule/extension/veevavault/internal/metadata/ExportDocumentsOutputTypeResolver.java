/*
 * Provides the Export Documents output type from a fixed JSON schema resource, with no vault call
 * and no use of the selected option.
 */
package org.mule.extension.veevavault.internal.metadata;

import org.mule.extension.veevavault.internal.utils.VeevaVaultUtils;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;

/**
 * <p> The ExportDocumentsOutputTypeResolver class is responsible for returning the
 * output Metadata schema attached to the Export Documents operation. </p>
 */
public class ExportDocumentsOutputTypeResolver implements OutputTypeResolver<Object> {

  @Override
  public String getCategoryName() {
    // Same category as ExportDocumentsInputTypeResolver; both strings must change together.
    return "export-documents";
  }

  @Override
  public MetadataType getOutputType(MetadataContext metadataContext, Object documentOption)
      throws MetadataResolvingException, ConnectionException {

    // documentOption is unused; the returned type is the same for every call.
    return VeevaVaultUtils.getMetadataTypeFromResource("metadata/veevavault-export-documents-response-schema.json",
                                                       "Export Documents Response");
  }
}
