/*
 * Resolves the output type of a native SOQL query by handing the query text to
 * NativeQueryMetadataBuilder, which works from the metadata service of the connection taken from
 * the context.
 */
package org.mule.extension.salesforce.internal.metadata;

import org.mule.extension.salesforce.internal.metadata.util.MetadataUtil;
import org.mule.extension.salesforce.internal.metadata.util.NativeQueryMetadataBuilder;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;

/**
 * The output type of a SOQL query: the fields it selects, typed by the describe of the sObject it reads.
 */
public class NativeSOQLMetadataResolver implements OutputTypeResolver<String> {

  @Override
  public String getCategoryName() {
    return "NativeSOQLMetadataResolver";
  }

  @Override
  public MetadataType getOutputType(MetadataContext metadataContext, String query)
      throws MetadataResolvingException, ConnectionException {
    // A new builder is made on each call, and its resolving and connection exceptions pass
    // straight to the caller.
    return new NativeQueryMetadataBuilder(MetadataUtil.extractConnection(metadataContext).getMetadataService())
        .buildMetadataNativeQuery(query);
  }
}
