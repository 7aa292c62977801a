/*
 * Builds the Get Document output type by passing the metadata context and the operation's
 * DocumentParameters to a BaseMetadataResolver helper, so the shape follows those parameters
 * rather than a fixed schema.
 */
package org.mule.extension.veevavault.internal.metadata;

import org.mule.extension.veevavault.internal.param.DocumentParameters;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;

/**
 * <p> The GetDocumentOutputTypeResolver class is responsible for returning the
 * output Metadata schema attached to the Get Document operation. </p>
 */
public class GetDocumentOutputTypeResolver extends BaseMetadataResolver implements OutputTypeResolver<DocumentParameters> {

  @Override
  public String getCategoryName() {
    // Mule groups resolvers by this category, so any resolver paired with this one must return the
    // same string.
    return "get-documents";
  }

  @Override
  public MetadataType getOutputType(MetadataContext metadataContext, DocumentParameters documentParameters)
      throws MetadataResolvingException, ConnectionException {

    // The parameter object is forwarded unchanged; all resolution work happens in the inherited
    // helper.
    return getDocumentOutputMetadataFromVault(metadataContext,documentParameters);
  }
}
