/*
 * Lists the sObject types of the connected org as metadata keys for bulk operations. getKeys takes
 * the SOAP connection from the metadata context and asks a MetadataAPIService from the shared
 * ServiceFactory for a global describe. It then turns each described sObject into one key.
 */
package org.mule.extension.salesforce.internal.datasense;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.datasense.util.MetadataUtil;
import org.mule.extension.salesforce.internal.service.MetadataAPIService;
import org.mule.extension.salesforce.internal.service.dto.metadata.DescribeGlobalResultDTO;
import org.mule.extension.salesforce.internal.service.factory.ServiceFactory;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.MetadataKeyBuilder;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.TypeKeysResolver;

public class BulkOperationsMetadataCategoryResolver implements TypeKeysResolver {

  /**
   * Used once per getKeys call to build a MetadataAPIService for that call's connection.
   */
  private ServiceFactory serviceFactory = new ServiceFactory();

  @Override
  public Set<MetadataKey> getKeys(MetadataContext metadataContext) throws MetadataResolvingException, ConnectionException {

    final SOAPConnection soapConnection = MetadataUtil.extractConnection(metadataContext);
    MetadataAPIService metadataService = serviceFactory.metadataService(soapConnection);

    DescribeGlobalResultDTO describeGlobalResult = metadataService.describeGlobal(null);
    List<DescribeGlobalResultDTO.DescribeGlobalSObjectResultDTO> sobjects = describeGlobalResult.getSobjects();

    // If the describe result has no sObject list, the method returns this empty, immutable set
    // rather than failing.
    Set<MetadataKey> metadataKeys = Collections.emptySet();
    if (sobjects != null) {
      // The key id is the sObject's API name and its label becomes the display name shown to the
      // user.
      metadataKeys = sobjects.stream()
          .map(sobject -> MetadataKeyBuilder.newKey(sobject.getName())
              .withDisplayName(sobject.getLabel()).build())
          .collect(Collectors.toSet());
    }

    return metadataKeys;
  }

  public String getCategoryName() {
    return "BulkOperationsMetadataCategory";
  }
}
