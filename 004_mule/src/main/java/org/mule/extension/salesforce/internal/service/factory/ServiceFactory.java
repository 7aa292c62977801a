/*
 * Builds the Salesforce API service objects from an open SOAP connection. Each method pulls the
 * client it needs from that connection and wraps it in a service implementation. Core, metadata,
 * bulk and stream services get their mapper from dozerMapper(). searchService uses the mapper its
 * caller passes, and the utility and Apex services take none. The factory keeps no state of its
 * own, so its methods can be called in any order.
 */
package org.mule.extension.salesforce.internal.service.factory;

import static org.mule.extension.salesforce.internal.mapping.factory.MapperFactory.dozerMapper;

import org.mule.extension.salesforce.internal.config.UtilityConfiguration;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.mapping.BeanMapper;
import org.mule.extension.salesforce.internal.service.ApexAPIService;
import org.mule.extension.salesforce.internal.service.BulkAPIService;
import org.mule.extension.salesforce.internal.service.CoreAPIService;
import org.mule.extension.salesforce.internal.service.MetadataAPIService;
import org.mule.extension.salesforce.internal.service.SearchService;
import org.mule.extension.salesforce.internal.service.StreamAPIService;
import org.mule.extension.salesforce.internal.service.UtilityAPIService;
import org.mule.extension.salesforce.internal.service.apex.DefaultApexAPIService;
import org.mule.extension.salesforce.internal.service.soap.SOAPBulkAPIService;
import org.mule.extension.salesforce.internal.service.soap.SOAPCoreAPIService;
import org.mule.extension.salesforce.internal.service.soap.SOAPMetadataAPIService;
import org.mule.extension.salesforce.internal.service.soap.SOAPSearchService;
import org.mule.extension.salesforce.internal.service.soap.SOAPStreamAPIService;
import org.mule.extension.salesforce.internal.service.soap.SOAPUtilityAPIService;

public class ServiceFactory {

  public CoreAPIService coreService(SOAPConnection soapSession) {
    // Core operations run over the session's partner connection.
    return new SOAPCoreAPIService(soapSession.getPartnerConnection(), dozerMapper());
  }

  public MetadataAPIService metadataService(SOAPConnection connection) {
    // The metadata service is given both the metadata connection and the partner connection of the
    // same session.
    return new SOAPMetadataAPIService(connection.getMetadataConnection(), connection.getPartnerConnection(), dozerMapper());
  }

  public UtilityAPIService utilityService(UtilityConfiguration configuration, SOAPConnection connection) {
    // Only the connection's partner connection reaches the utility service.
    return new SOAPUtilityAPIService(connection.getPartnerConnection());
  }

  public BulkAPIService bulkService(SOAPConnection connection) {
    return new SOAPBulkAPIService(connection.getBulkConnection(), dozerMapper());
  }

  public ApexAPIService apexService(SOAPConnection connection) {
    // Apex calls go through the connection's Apex client rather than the partner connection.
    return new DefaultApexAPIService(connection.getApexClient());
  }

  public StreamAPIService streamService(SOAPConnection connection) {
    // Streaming combines the partner connection with the connection's push-event REST client.
    return new SOAPStreamAPIService(connection.getPartnerConnection(), connection.getPushEventRestClient(), dozerMapper());
  }

  public SearchService searchService(SOAPConnection connection, BeanMapper mapper) {
    // Unlike the other mapping services, this one maps results with whatever mapper the caller
    // supplies.
    return new SOAPSearchService(connection.getPartnerConnection(), mapper);
  }

}
