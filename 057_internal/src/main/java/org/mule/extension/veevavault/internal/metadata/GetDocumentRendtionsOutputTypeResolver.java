/*
 * Supplies the Get Document Renditions output type from a fixed response JSON schema resource, the
 * same for every rendition option.
 */
package org.mule.extension.veevavault.internal.metadata;

import org.mule.extension.veevavault.internal.utils.VeevaVaultUtils;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;

/**
 * <p> The GetDocumentRendtionsOutputTypeResolver class is responsible for returning the
 * Output Metadata schema attached to the Get Document Renditions operation. </p>
 */
public class GetDocumentRendtionsOutputTypeResolver implements OutputTypeResolver<Object> {

  @Override
  public String getCategoryName() {
    // Must stay equal to the category of GetDocumentRendtionsInputTypeResolver.
    return "get-document-renditions";
  }

  @Override
  public MetadataType getOutputType(MetadataContext context, Object renditionsOption)
      throws MetadataResolvingException, ConnectionException {

    // renditionsOption is ignored; the label matches the one used by the input resolver.
    return VeevaVaultUtils.getMetadataTypeFromResource("metadata/veevavault-get-document-renditions-response-schema.json",
                                                       "Get Document Renditions");
  }
}
