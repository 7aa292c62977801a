/*
 * Returns the Export Documents input type from a fixed JSON schema resource; although it extends
 * BaseMetadataResolver, it uses none of its vault helpers.
 */
package org.mule.extension.veevavault.internal.metadata;

import org.mule.extension.veevavault.internal.utils.VeevaVaultUtils;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.InputTypeResolver;

/**
 * <p> The ExportDocumentsInputTypeResolver class is responsible for returning the
 * input Metadata schema attached to the Export Documents operation. </p>
 */
public class ExportDocumentsInputTypeResolver extends BaseMetadataResolver implements InputTypeResolver<Object> {

  @Override
  public String getCategoryName() {
    // Shared with ExportDocumentsOutputTypeResolver so the operation's input and output resolvers
    // stay in one category.
    return "export-documents";
  }

  @Override
  public MetadataType getInputMetadata(MetadataContext metadataContext, Object documentOption)
      throws MetadataResolvingException, ConnectionException {

    // documentOption is ignored, so the input type is constant for every option.
    return VeevaVaultUtils.getMetadataTypeFromResource("metadata/veevavault-export-documents-schema.json",
                                                       "Export Documents Response");
  }
}
