package org.mule.extension.salesforce.internal.operation.core;

import java.util.List;
import java.util.Map;

import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.core.Result;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.error.provider.CoreOperationErrorTypeProvider;
import org.mule.extension.salesforce.internal.metadata.SObjectMetadataResolver;
import org.mule.extension.salesforce.internal.operation.util.OperationUtil;
import org.mule.extension.salesforce.internal.service.util.SalesforceUtils;
import org.mule.runtime.api.bulk.BulkOperationResult;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.metadata.TypeResolver;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Set of operations that deal with updating records in SalesForce instances.
 *
 */
public class UpdateOperation {

  private final static Logger logger = LoggerFactory.getLogger(UpdateOperation.class);

  /**
   * Updates SObjects based on the value of the ID field. If the ID field is not defined, the call results in an error. You can
   * update the following objects: Retail Execution objects, knowledge objects, users, tasks, and cases. You can also update
   * custom objects associated with divisions.
   *
   * Updating a single object is possible, but not recommended. It is more efficient to call the update operation once and pass in
   * an array of SObjects instead of calling the update operation separately for each SObject.
   *
   * To update an sObject, specify the ID for the sObject. All updateable fields of this object are updated to the value of the
   * corresponding request fields, except in these cases:
    If you add a null element to the Fields collection, the field value is set to null in Salesforce.
    If the request does not have a property as part of the Fields collection, that field is set to null in Salesforce.
  If you submit the sObjects list directly instead of using the Fields collection, any request field set to null is updated to the SOAP null value.
    If there is a Boolean (xsd:boolean) property on an sObject, the property should have one of the following values:
    true
    false
    null
    If you add a Boolean property with a value other than these accepted styles, Salesforce returns an error message.
    To update a picklist field, specify the picklist value as listed on the Custom Field Definition Detail page.
    To update a multi-select picklist field, specify the raw picklist value as listed in the picklist definition of the MetadataDeployService Developer's Guide. You can also enter multi-select picklist selections using multiple string fields, where the field values match the labels. Note that a string field can contain only one value, but multiple string elements can be in a field. You can either specify the picklist values as label strings, values, or a combination of label strings and values.

   * 
   * @param type SObject instance type.
   * @param records New sObjects records to update.
   * @param requestHeaders Request header parameters.
   * @param readTimeout Sets the maximum time to wait for a response from the target server.
   * @return A {@link BulkOperationResult} of {@link Result}s.
   */
  @Throws({CoreOperationErrorTypeProvider.class})
  public BulkOperationResult<Result> update(@Connection SalesforceConnection connection,
                                            @MetadataKeyId(SObjectMetadataResolver.class) String type,
                                            @Content(primary = true) @TypeResolver(SObjectMetadataResolver.class) List<Map<String, Object>> records,
                                            @ParameterGroup(name = "Request Headers") RequestHeaders requestHeaders,
                                            @ParameterGroup(name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {
    // Log arguments are evaluated before the level check. Without this guard, every record would
    // be serialized for logging on each call even with debug off.
    if (logger.isDebugEnabled()) {
      logger.debug("Update operation was called with the following type: {}; records: {} and request headers: {}", type,
                   SalesforceUtils.serializeListOfMapsForLogging(records), requestHeaders);
    }
    // Records are forwarded as received. This method does not check that each record has an Id,
    // nor does it split or limit the list. The type selected as metadata key also drives the
    // TypeResolver, so the expected record shape follows that object type. The result is a
    // BulkOperationResult of Result items rather than a single value.
    return connection.getCoreService().update(type, records, OperationUtil.prepareHeaders(requestHeaders), readTimeout);
  }
}
