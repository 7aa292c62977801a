/*
 * Supplies the Get Document Renditions input type from a fixed JSON schema resource, independent
 * of the rendition option and without a connection.
 */
package org.mule.extension.veevavault.internal.metadata;

import org.mule.extension.veevavault.internal.utils.VeevaVaultUtils;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.InputTypeResolver;

/**
 * <p> The GetDocumentRendtionsInputTypeResolver class is responsible for returning the
 * Input Metadata schema attached to the Get Document Renditions operation. </p>
 */
public class GetDocumentRendtionsInputTypeResolver implements InputTypeResolver<Object> {

  @Override
  public String getCategoryName() {
    // Shared with GetDocumentRendtionsOutputTypeResolver so both resolvers of the operation sit in
    // one category.
    return "get-document-renditions";
  }

  @Override
  public MetadataType getInputMetadata(MetadataContext context, Object renditionsOption)
      throws MetadataResolvingException, ConnectionException {

    // renditionsOption is not read; the input schema path here differs from the response schema
    // used for output.
    return VeevaVaultUtils.getMetadataTypeFromResource("metadata/veevavault-get-document-renditions-schema.json",
                                                       "Get Document Renditions");
  }
}
