package org.mule.extension.salesforce.internal.operation.core;

import java.util.List;
import java.util.Map;

import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.core.RetrieveRequest;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.error.provider.CoreOperationErrorTypeProvider;
import org.mule.extension.salesforce.internal.metadata.SObjectMetadataResolver;
import org.mule.extension.salesforce.internal.operation.util.OperationUtil;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.metadata.OutputResolver;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Set of operations that deal with the Salesforce retrieval APIs.
 *
 */
public class RetrieveOperation {

  private final static Logger logger = LoggerFactory.getLogger(RetrieveOperation.class);

  /**
   * Retrieves field values for a list of entities of the specified type. If field values are inaccessible because of fieldlevel
   * security or because there is no read access to the object, the fault code INVALID_FIELD is returned.
   * 
   * @param type The SObject instance type.
   * @param retrieveRequest Fields to retrieve, Ids of SObjects to retrieve.
   * @param requestHeaders Request header parameters.
   * @param readTimeout Sets the maximum time to wait for a response from the target server.
   * @return A list of retrieved records.
   */
  @Throws({CoreOperationErrorTypeProvider.class})
  @OutputResolver(output = SObjectMetadataResolver.class)
  public List<Map<String, Object>> retrieve(@Connection SalesforceConnection connection,
                                            @MetadataKeyId(SObjectMetadataResolver.class) String type,
                                            @Content(primary = true) RetrieveRequest retrieveRequest,
                                            @ParameterGroup(name = "Request Headers") RequestHeaders requestHeaders,
                                            @ParameterGroup(name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {
    if (logger.isDebugEnabled()) {
      // retrieveRequest is logged through its own toString, not through
      // serializeListOfMapsForLogging as record lists are in other operations.
      logger.debug("Retrieve operation was called with the following type: {}; parameters: {} and request headers: {}", type,
                   retrieveRequest, requestHeaders);
    }

    // Ids are passed before fields here, the reverse of the order the request parameter's
    // description uses, so keep them in this order. The same type string names the objects to
    // fetch and keys the output metadata from SObjectMetadataResolver. Headers go through
    // prepareHeaders; the timeout group is passed whole.
    return connection.getCoreService().retrieve(type, retrieveRequest.getIds(), retrieveRequest.getFields(),
                                                OperationUtil.prepareHeaders(requestHeaders), readTimeout);
  }
}
