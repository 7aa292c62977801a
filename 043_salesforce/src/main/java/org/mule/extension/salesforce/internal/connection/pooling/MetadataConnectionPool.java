package org.mule.extension.salesforce.internal.connection.pooling;

import com.sforce.soap.metadata.MetadataConnection;
import com.sforce.ws.ConnectionException;

import org.mule.extension.salesforce.internal.connection.provider.ConnectorConfigBuilder;
import org.mule.extension.salesforce.internal.error.SalesforceErrorType;
import org.mule.extension.salesforce.internal.service.util.SalesforceUtils;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * Object pool related to {@link MetadataConnection} instances that aids in the retrieval, creation and configuration of these
 * elements.
 */
public class MetadataConnectionPool extends ConnectionPool<MetadataConnection> {

  /**
   * Creates the instance of the {@link MetadataConnectionPool} with all of its dependencies which are using for creating and
   * configuring the objects contained in it.
   *
   * @param configBuilder        {@link ConnectorConfigBuilder}
   * @param ttl                  Time to live of the objects contained in the pool
   * @param maxSize              Maximum amount of requested elements allowed by the pool
   * @param apiVersion           Version of the used api
   * @param objectPoolScheduler  Scheduler that takes care of the pool behaviour
   */
  public MetadataConnectionPool(ConnectorConfigBuilder configBuilder, long ttl, int maxSize, Double apiVersion, Scheduler objectPoolScheduler) {
    super(configBuilder, ttl, maxSize, apiVersion, objectPoolScheduler);
  }

  /**
   * Creates new {@link MetadataConnection} objects configured as with all the authentication parameters of the login result and based
   * on the configured {@link ConnectorConfigBuilder}.
   *
   * @return {@link MetadataConnection} object configured to perform requests on Salesforce API
   */
  @Override
  public MetadataConnection create() {
    try {
      // This is built straight from the config, without the partner login or the /services/async
      // REST endpoint used by the partner and Bulk pools.
      MetadataConnection metadataConnection = new MetadataConnection(connectorConfigBuilder.build());
      // When a client SSL context is present, only the service endpoint is switched to its mutual
      // TLS form.
      if (metadataConnection.getConfig().getSslContext() != null) {
        metadataConnection.getConfig().setServiceEndpoint(SalesforceUtils.buildMutualTLSEndpoint(metadataConnection.getConfig().getServiceEndpoint()));
      }

      return metadataConnection;
    } catch (ConnectionException e) {
      // Any WSC ConnectionException, faults included, becomes CONNECTIVITY. Unlike the partner and
      // Bulk pools, no fault is mapped to INVALID_INPUT.
      throw new ModuleException(SalesforceErrorType.CONNECTIVITY, new org.mule.runtime.api.connection.ConnectionException(e));
    }
  }

}
