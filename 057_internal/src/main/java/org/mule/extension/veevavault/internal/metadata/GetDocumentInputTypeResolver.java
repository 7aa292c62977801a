package org.mule.extension.veevavault.internal.metadata;

import java.util.List;

import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.InputTypeResolver;

/**
 * <p> The GetDocumentInputTypeResolver class is responsible for returning the
 * input Metadata schema attached to the Get Document operation. </p>
 */
public class GetDocumentInputTypeResolver extends BaseMetadataResolver implements InputTypeResolver<List<String>> {

  /**
   * Resolvers of one operation are grouped by this name, so it must match whatever other resolvers
   * the Get Document operation declares.
   */
  @Override
  public String getCategoryName() {
    return "document-details";
  }

  @Override
  public MetadataType getInputMetadata(MetadataContext metadataContext, List<String> documentProperties)
      throws MetadataResolvingException, ConnectionException {

    return null;
  }
}
