/*
 * Builds the output type of a native SOQL query by handing the query text, passed in as the
 * metadata key, to a NativeQueryMetadataBuilder that uses a metadata service made from the current
 * SOAP connection.
 */
package org.mule.extension.salesforce.internal.datasense;

import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.datasense.util.MetadataUtil;
import org.mule.extension.salesforce.internal.datasense.util.NativeQueryMetadataBuilder;
import org.mule.extension.salesforce.internal.service.MetadataAPIService;
import org.mule.extension.salesforce.internal.service.factory.ServiceFactory;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;

/**
 * This resolver provides the output metadata for a given native SOQL query.
 */
public class NativeSOQLMetadataCategoryResolver implements OutputTypeResolver<String> {

  private final ServiceFactory serviceFactory = new ServiceFactory();

  @Override
  public MetadataType getOutputType(MetadataContext metadataContext, String metadataKey)
      throws MetadataResolvingException, ConnectionException {

    // A new metadata service and builder are made on every call, so no connection-bound state is
    // kept between resolutions.
    final SOAPConnection soapConnection = MetadataUtil.extractConnection(metadataContext);
    final MetadataAPIService metadataAPIService = serviceFactory.metadataService(soapConnection);
    final NativeQueryMetadataBuilder nativeQueryMetadataBuilder = new NativeQueryMetadataBuilder(metadataAPIService);

    return nativeQueryMetadataBuilder.buildMetadataNativeQuery(metadataKey);
  }

  @Override
  public String getResolverName() {
    // Returns the simple class name, without the package.
    return NativeSOQLMetadataCategoryResolver.class.getSimpleName();
  }

  @Override
  public String getCategoryName() {
    // Returns the same category name as SObjectMetadataCategoryResolver, so both resolvers report
    // one metadata category.
    return "SObjectMetadataCategory";
  }

}
