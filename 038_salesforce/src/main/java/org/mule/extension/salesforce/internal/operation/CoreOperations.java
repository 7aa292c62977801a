package org.mule.extension.salesforce.internal.operation;

import com.sforce.soap.partner.LeadConvert;
import com.sforce.soap.partner.fault.UnexpectedErrorFault;

import java.util.List;
import java.util.Map;

import org.mule.commons.atlantic.execution.builder.BiFunctionExecutionBuilder;
import org.mule.commons.atlantic.execution.builder.FunctionExecutionBuilder;
import org.mule.commons.atlantic.execution.builder.TriFunctionExecutionBuilder;
import org.mule.commons.atlantic.execution.builder.factory.InstanceExecutionBuilderFactory;
import org.mule.commons.atlantic.lambda.function.PentaFunction;
import org.mule.commons.atlantic.lambda.function.TetraFunction;
import org.mule.commons.atlantic.lambda.function.TriFunction;
import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.core.LeadConvertRequest;
import org.mule.extension.salesforce.api.core.LeadConvertResult;
import org.mule.extension.salesforce.api.core.MergeResult;
import org.mule.extension.salesforce.api.core.Result;
import org.mule.extension.salesforce.api.core.RetrieveRequest;
import org.mule.extension.salesforce.api.core.UpsertResult;
import org.mule.extension.salesforce.api.utility.FindDuplicatesResult;
import org.mule.extension.salesforce.internal.config.SalesforceConfiguration;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.datasense.SObjectMetadataCategoryResolver;
import org.mule.extension.salesforce.internal.error.CoreOperationErrorTypeProvider;
import org.mule.extension.salesforce.internal.error.SalesforceErrorType;
import org.mule.extension.salesforce.internal.mapping.BulkOperationResultMapper;
import org.mule.extension.salesforce.internal.mapping.DozerMapper;
import org.mule.extension.salesforce.internal.mapping.IterableDozerMapper;
import org.mule.extension.salesforce.internal.mapping.factory.MapperFactory;
import org.mule.extension.salesforce.internal.operation.util.OperationUtil;
import org.mule.extension.salesforce.internal.service.CoreService;
import org.mule.extension.salesforce.internal.service.CoreServiceImpl;
import org.mule.extension.salesforce.internal.service.exception.InvalidFieldException;
import org.mule.extension.salesforce.internal.service.exception.InvalidIdException;
import org.mule.extension.salesforce.internal.service.exception.InvalidRequestDataException;
import org.mule.extension.salesforce.internal.service.exception.InvalidSObjectException;
import org.mule.extension.salesforce.internal.service.exception.InvalidSessionException;
import org.mule.extension.salesforce.internal.service.exception.InvalidStructureForInputDataException;
import org.mule.extension.salesforce.internal.service.exception.UnableToRetrieveResponseException;
import org.mule.extension.salesforce.internal.service.exception.UnableToSendRequestException;
import org.mule.extension.salesforce.internal.service.exception.handlers.UnexpectedErrorFaultHandler;
import org.mule.extension.salesforce.internal.service.util.SalesforceUtils;
import org.mule.runtime.api.bulk.BulkOperationResult;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.metadata.OutputResolver;
import org.mule.runtime.extension.api.annotation.metadata.TypeResolver;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * Salesforce operations as provided by Salesforce's Partner SOAP API service.
 */
@SuppressWarnings("unchecked")
public class CoreOperations
    extends SalesforceOperations<CoreService> {

  public CoreOperations() {
    super(CoreServiceImpl::new);
  }

  /**
   * Builds the execution chain shared by every operation in this class. Each handler maps one
   * service exception to a Salesforce error type by throwing a ModuleException, so none of them
   * returns a value. Exceptions that no specific handler matches reach the Exception handler at
   * the end of the chain and surface as UNKNOWN.
   */
  protected InstanceExecutionBuilderFactory<CoreService, Object> newExecutionBuilderFactory(SalesforceConfiguration config,
                                                                                            SOAPConnection connection) {
    return super.newExecutionBuilder(config, connection)
        .<UnexpectedErrorFault>withExceptionHandler(UnexpectedErrorFault.class,
                                                    e -> {
                                                      // The fault is turned into an exception by a handler
                                                      // built with the connection's resource owner id, and
                                                      // that exception is thrown from here. The returned
                                                      // value of handle is thrown, not returned.
                                                      throw new UnexpectedErrorFaultHandler(connection.getResourceOwnerId())
                                                          .handle(e);
                                                    })
        .<InvalidSObjectException>withExceptionHandler(InvalidSObjectException.class,
                                                       e -> {
                                                         throw new ModuleException(e.getMessage(),
                                                                                   SalesforceErrorType.INVALID_REQUEST_DATA,
                                                                                   e);
                                                       })
        .<InvalidIdException>withExceptionHandler(InvalidIdException.class,
                                                  e -> {
                                                    throw new ModuleException(e.getMessage(),
                                                                              SalesforceErrorType.INVALID_REQUEST_DATA, e);
                                                  })
        .<InvalidFieldException>withExceptionHandler(InvalidFieldException.class,
                                                     e -> {
                                                       throw new ModuleException(e.getMessage(),
                                                                                 SalesforceErrorType.INVALID_REQUEST_DATA, e);
                                                     })
        .<InvalidStructureForInputDataException>withExceptionHandler(InvalidStructureForInputDataException.class,
                                                                     e -> {
                                                                       throw new ModuleException(e.getMessage(),
                                                                                                 SalesforceErrorType.INVALID_STRUCTURE_FOR_INPUT_DATA,
                                                                                                 e);
                                                                     })
        .<InvalidRequestDataException>withExceptionHandler(InvalidRequestDataException.class,
                                                           e -> {
                                                             // This is the only handler that adds the server
                                                             // error code to the message, so a message "Bad
                                                             // value" with code "X" becomes "Bad value ErrorCode:
                                                             // X". Keep the leading space in the literal, or the
                                                             // two parts run together.
                                                             throw new ModuleException(e.getMessage() + " ErrorCode: "
                                                                 + e.getErrorCode(),
                                                                                       SalesforceErrorType.INVALID_REQUEST_DATA,
                                                                                       e);
                                                           })
        .<UnableToSendRequestException>withExceptionHandler(UnableToSendRequestException.class,
                                                            e -> {
                                                              // The ConnectionException wraps the cause of the
                                                              // send failure rather than the failure itself. The
                                                              // CONNECTIVITY error therefore carries the
                                                              // underlying transport problem, while its message
                                                              // still comes from the outer exception.
                                                              throw new ModuleException(e.getMessage(),
                                                                                        SalesforceErrorType.CONNECTIVITY,
                                                                                        new ConnectionException(e.getCause()));
                                                            })
        .<InvalidSessionException>withExceptionHandler(InvalidSessionException.class,
                                                       e -> {
                                                         // No message is passed to the ModuleException. The
                                                         // session failure text travels only inside the
                                                         // ConnectionException, which marks the error as
                                                         // CONNECTIVITY.
                                                         throw new ModuleException(SalesforceErrorType.CONNECTIVITY,
                                                                                   new ConnectionException(e.getMessage()));
                                                       })
        .<UnableToRetrieveResponseException>withExceptionHandler(UnableToRetrieveResponseException.class,
                                                                 e -> {
                                                                   // A response that was sent but could not be read is
                                                                   // reported as INVALID_RESPONSE, separately from send
                                                                   // failures, which are reported as CONNECTIVITY.
                                                                   throw new ModuleException(e.getMessage(),
                                                                                             SalesforceErrorType.INVALID_RESPONSE,
                                                                                             e);
                                                                 })
        .<Exception>withExceptionHandler(Exception.class,
                                         e -> {
                                           // Catch-all for anything the handlers above do not
                                           // match. The original exception is kept as the cause,
                                           // so its stack is not lost.
                                           throw new ModuleException(e.getMessage(), SalesforceErrorType.UNKNOWN, e);
                                         });
  }

  /**
   * Creates records according to the provided request.<br>
   * One record will be created per item in the provided list.
   *
   * @param config The current configuration
   * @param connection The current connection
   * @param type The object to create
   * @param records Field values of the records to be created
   * @param requestHeaders Extra request headers
   * @return List of responses as {@link Result}
   */
  @Throws(CoreOperationErrorTypeProvider.class)
  public List<Result> create(@Config SalesforceConfiguration config,
                             @Connection SOAPConnection connection,
                             @MetadataKeyId(SObjectMetadataCategoryResolver.class) String type,
                             @Content(
                                 primary = true) @TypeResolver(SObjectMetadataCategoryResolver.class) List<Map<String, Object>> records,
                             @ParameterGroup(
                                 name = "RequestHeaders") RequestHeaders requestHeaders) {

    // The withParam calls must follow the order of the lambda's parameters: type, then records,
    // then headers. Headers pass through OperationUtil::prepareHeaders before the service sees
    // them. The cast is needed because the factory is typed to return Object, and the class
    // suppresses the unchecked warning it causes.
    return (List<Result>) newExecutionBuilderFactory(config, connection)
        .execute((service, objectType, recordList, headerMap) -> service.create(objectType, recordList, headerMap),
                 new IterableDozerMapper<>(Result.class))
        .withParam(type).withParam(records)
        .withParam(requestHeaders, OperationUtil::prepareHeaders);
  }

  /**
   * Creates records according to the provided request.<br>
   * One record will be created per item in the provided list.
   *
   * @param config The current configuration
   * @param connection The current connection
   * @param type The object to create
   * @param records Field values of the records to be created
   * @param requestHeaders Extra request headers
   * @return Bulk operation result with a {@link Result} per record
   */
  @Throws(CoreOperationErrorTypeProvider.class)
  public BulkOperationResult<Result> createMultiple(@Config SalesforceConfiguration config,
                                                    @Connection SOAPConnection connection,
                                                    @MetadataKeyId(SObjectMetadataCategoryResolver.class) String type,
                                                    @Content(
                                                        primary = true) @TypeResolver(SObjectMetadataCategoryResolver.class) List<Map<String, Object>> records,
                                                    @ParameterGroup(
                                                        name = "RequestHeaders") RequestHeaders requestHeaders) {

    // This makes the same service call as create. Only the mapper differs: it wraps the per-record
    // results in a BulkOperationResult instead of returning a plain list.
    return (BulkOperationResult<Result>) newExecutionBuilderFactory(config, connection)
        .execute((service, objectType, recordList, headerMap) -> service.create(objectType, recordList, headerMap),
                 new BulkOperationResultMapper<Result>(Result.class))
        .withParam(type).withParam(records)
        .withParam(requestHeaders, OperationUtil::prepareHeaders);
  }

  /**
   * Create a record of the provided type with the specified field values.
   *
   * @param config The current configuration.
   * @param connection {@inheritDoc}
   * @param type The object to create
   * @param record Field values of the record to be created
   * @param requestHeaders Extra request headers
   * @return A single {@link Result}
   */
  @Throws(CoreOperationErrorTypeProvider.class)
  public Result createSingle(@Config SalesforceConfiguration config, @Connection SOAPConnection connection,
                             @MetadataKeyId(SObjectMetadataCategoryResolver.class) String type,
                             @Content(
                                 primary = true) @TypeResolver(SObjectMetadataCategoryResolver.class) Map<String, Object> record,
                             @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders) {

    // The single-record form calls createSingle with one map. It maps the reply with a DozerMapper
    // rather than an iterable mapper, so exactly one Result is returned.
    return (Result) newExecutionBuilderFactory(config, connection)
        .execute((service, objectType, recordMap, headerMap) -> service.createSingle(objectType, recordMap, headerMap),
                 new DozerMapper<>(Result.class))
        .withParam(type).withParam(record).withParam(requestHeaders, OperationUtil::prepareHeaders);
  }

  /**
   * Updates records according to the provided request.
   *
   * @param config The current configuration
   * @param connection {@inheritDoc}
   * @param type The object to update
   * @param records Field values of the records to be updated with IDs defined for each object
   * @param requestHeaders Extra request headers
   * @return List of responses as {@link Result}
   */
  @Throws(CoreOperationErrorTypeProvider.class)
  public List<Result> update(@Config SalesforceConfiguration config, @Connection SOAPConnection connection,
                             @MetadataKeyId(SObjectMetadataCategoryResolver.class) String type,
                             @Content(
                                 primary = true) @TypeResolver(SObjectMetadataCategoryResolver.class) List<Map<String, Object>> records,
                             @ParameterGroup(
                                 name = "RequestHeaders") RequestHeaders requestHeaders) {

    // Same parameter order as create. Each record map is expected to hold the id of the record it
    // updates.
    return (List<Result>) newExecutionBuilderFactory(config, connection)
        .execute((service, objectType, recordList, headerMap) -> service.update(objectType, recordList, headerMap),
                 new IterableDozerMapper<>(Result.class))
        .withParam(type).withParam(records)
        .withParam(requestHeaders, OperationUtil::prepareHeaders);
  }

  /**
   * Updates records according to the provided request.
   *
   * @param config The current configuration
   * @param connection {@inheritDoc}
   * @param type The object to update
   * @param records Field values of the records to be updated with IDs defined for each object
   * @param requestHeaders Extra request headers
   * @return Bulk operation result with a {@link Result} per record
   */
  @Throws(CoreOperationErrorTypeProvider.class)
  public BulkOperationResult<Result> updateMultiple(@Config SalesforceConfiguration config,
                                                    @Connection SOAPConnection connection,
                                                    @MetadataKeyId(SObjectMetadataCategoryResolver.class) String type,
                                                    @Content(
                                                        primary = true) @TypeResolver(SObjectMetadataCategoryResolver.class) List<Map<String, Object>> records,
                                                    @ParameterGroup(
                                                        name = "RequestHeaders") RequestHeaders requestHeaders) {

    // This makes the same service call as update, with the result wrapped per record in a
    // BulkOperationResult.
    return (BulkOperationResult<Result>) newExecutionBuilderFactory(config, connection)
        .execute((service, objectType, recordList, headerMap) -> service.update(objectType, recordList, headerMap),
                 new BulkOperationResultMapper<Result>(Result.class))
        .withParam(type).withParam(records)
        .withParam(requestHeaders, OperationUtil::prepareHeaders);
  }

  /**
   * Updates a single record according to the provided request.
   *
   * @param config the current configuration
   * @param connection {@inheritDoc}
   * @param type The object to update
   * @param record Field values of the record to be updated with the ID defined
   * @param requestHeaders Extra request headers
   * @return A single {@link Result}
   */
  @Throws(CoreOperationErrorTypeProvider.class)
  public Result updateSingle(@Config SalesforceConfiguration config, @Connection SOAPConnection connection,
                             @MetadataKeyId(SObjectMetadataCategoryResolver.class) String type,
                             @Content(
                                 primary = true) @TypeResolver(SObjectMetadataCategoryResolver.class) Map<String, Object> record,
                             @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders) {

    // The single-record form calls updateSingle and maps the reply to one Result.
    return (Result) newExecutionBuilderFactory(config, connection)
        .execute((service, objectType, recordMap, headerMap) -> service.updateSingle(objectType, recordMap, headerMap),
                 new DozerMapper<>(Result.class))
        .withParam(type).withParam(record).withParam(requestHeaders, OperationUtil::prepareHeaders);

  }

  /**
   * Creates or updates records on the target API service, using an external (custom) id field to identify
   * existing objects on the server.
   *
   * @param config the current configuration
   * @param connection {@inheritDoc}
   * @param externalIdFieldName The name of the field that defines the custom external id
   * @param type The type of object to create or update
   * @param records List of records to be created or updated
   * @param requestHeaders Extra request headers
   * @return List of responses as {@link UpsertResult}
   */
  @Throws(CoreOperationErrorTypeProvider.class)
  public List<UpsertResult> upsert(@Config SalesforceConfiguration config, @Connection SOAPConnection connection,
                                   String externalIdFieldName,
                                   @MetadataKeyId(SObjectMetadataCategoryResolver.class) String type,
                                   @Content(
                                       primary = true) @TypeResolver(SObjectMetadataCategoryResolver.class) List<Map<String, Object>> records,
                                   @ParameterGroup(
                                       name = "RequestHeaders") RequestHeaders requestHeaders) {

    // The withParam order is type, then external id field, then records. That follows the lambda,
    // not the method signature, where externalIdFieldName comes first. Both values are Strings, so
    // swapping these two calls would still compile but would send the field name as the object
    // type.
    return (List<UpsertResult>) newExecutionBuilderFactory(config, connection)
        .execute((service, objectType, externalIdField, recordList,
                  headerMap) -> service.upsert(objectType, externalIdField, recordList, headerMap),
                 new IterableDozerMapper<>(UpsertResult.class))
        .withParam(type).withParam(externalIdFieldName).withParam(records)
        .withParam(requestHeaders, OperationUtil::prepareHeaders);

  }

  /**
   * Creates or updates records on the target API service, using an external (custom) id field to identify
   * existing objects on the server.
   *
   * @param config the current configuration
   * @param connection {@inheritDoc}
   * @param externalIdFieldName The name of the field that defines the custom external id
   * @param type The type of object to create or update
   * @param records List of records to be created or updated
   * @param requestHeaders Extra request headers
   * @return Bulk operation result with an {@link UpsertResult} per record
   */
  @Throws(CoreOperationErrorTypeProvider.class)
  public BulkOperationResult<UpsertResult> upsertMultiple(@Config SalesforceConfiguration config,
                                                          @Connection SOAPConnection connection,
                                                          String externalIdFieldName,
                                                          @MetadataKeyId(SObjectMetadataCategoryResolver.class) String type,
                                                          @Content(
                                                              primary = true) @TypeResolver(SObjectMetadataCategoryResolver.class) List<Map<String, Object>> records,
                                                          @ParameterGroup(
                                                              name = "RequestHeaders") RequestHeaders requestHeaders) {


    // This makes the same upsert call with the same parameter order as upsert. Only the result is
    // wrapped per record in a BulkOperationResult of UpsertResult.
    return (BulkOperationResult<UpsertResult>) newExecutionBuilderFactory(config, connection)
        .execute((service, objectType, externalIdField, recordList,
                  headerMap) -> service.upsert(objectType, externalIdField, recordList, headerMap),
                 new BulkOperationResultMapper<>(UpsertResult.class))
        .withParam(type).withParam(externalIdFieldName).withParam(records)
        .withParam(requestHeaders, OperationUtil::prepareHeaders);
  }

  /**
   * Merges two or more records of the same object type.
   * One record becomes the master record into which all
   * of the data for the other records are merged. Attached data such as
   * open activities and history is also merged. The rest of the records are deleted.
   *
   * @param config The current configuration
   * @param connection {@inheritDoc}
   * @param ids Records IDs to be merged
   * @param type The type of object to merge
   * @param masterRecord The fields to be merged in the master record
   * @param requestHeaders Extra request headers
   * @return A single {@link MergeResult}
   */
  @Throws(CoreOperationErrorTypeProvider.class)
  public MergeResult merge(@Config SalesforceConfiguration config, @Connection SOAPConnection connection,
                           @Content(primary = true)
                           @DisplayName("Records To Merge Ids") List<String> ids,
                           @MetadataKeyId(SObjectMetadataCategoryResolver.class) String type,
                           @Content @TypeResolver(SObjectMetadataCategoryResolver.class) Map<String, Object> masterRecord,
                           @ParameterGroup(
                               name = "RequestHeaders") RequestHeaders requestHeaders) {

    // The withParam order is type, ids, master record, headers, which matches the lambda even
    // though ids come first in the method signature. The whole merge reply maps to a single
    // MergeResult.
    return (MergeResult) newExecutionBuilderFactory(config, connection)
        .execute((service, objectType, idList, masterMap,
                  headerMap) -> service.merge(objectType, idList, masterMap, headerMap),
                 new DozerMapper<MergeResult>(MergeResult.class))
        .withParam(type).withParam(ids).withParam(masterRecord)
        .withParam(requestHeaders, OperationUtil::prepareHeaders);
  }

  /**
   * Retrieves one or more records based on the specified object IDs
   *
   * @param config The current configuration
   * @param connection {@inheritDoc}
   * @param type The type of object to retrieve
   * @param retrieveRequest The retrieve request metadata
   * @param requestHeaders Extra request headers
   * @return A list of records for the specified IDs. Each record should contain all the specified fields and their values.
   */
  @Throws(CoreOperationErrorTypeProvider.class)
  @OutputResolver(output = SObjectMetadataCategoryResolver.class)
  public List<Map<String, Object>> retrieve(@Config SalesforceConfiguration config, @Connection SOAPConnection connection,
                                            @MetadataKeyId(SObjectMetadataCategoryResolver.class) String type,
                                            @Content(primary = true) RetrieveRequest retrieveRequest,
                                            @ParameterGroup(
                                                name = "RequestHeaders") RequestHeaders requestHeaders) {

    // The ids and fields are read from the request while the chain is being built, before
    // execution starts. A null retrieveRequest therefore fails in this method and is not mapped by
    // the handlers above. The reply is converted with SalesforceUtils::convertSObjectsToListOfMap
    // instead of a Dozer mapper, because each record's fields depend on the requested type and
    // field list.
    return (List<Map<String, Object>>) newExecutionBuilderFactory(config, connection)
        .execute((service, objectType, idList, fieldList, headerMap) -> service
            .retrieve(objectType, idList, fieldList, headerMap),
                 SalesforceUtils::convertSObjectsToListOfMap)
        .withParam(type).withParam(retrieveRequest.getIds()).withParam(retrieveRequest.getFields())
        .withParam(requestHeaders, OperationUtil::prepareHeaders);
  }

  /**
   * Deletes one or more records of the target API service server-side.
   *
   * @param config The current configuration
   * @param connection {@inheritDoc}
   * @param deleteIds A list of IDs of objects to delete in the server
   * @param requestHeaders Extra request headers
   * @return List of {@link Result} objects for each object specified in the array
   */
  @Throws(CoreOperationErrorTypeProvider.class)
  public List<Result> delete(@Config SalesforceConfiguration config, @Connection SOAPConnection connection,
                             @Content(primary = true)
                             @DisplayName("Records To Delete Ids") List<String> deleteIds,
                             @ParameterGroup(
                                 name = "RequestHeaders") RequestHeaders requestHeaders) {

    // Delete takes only ids and headers, with no object type. The ids alone identify the records
    // to remove.
    return (List<Result>) newExecutionBuilderFactory(config, connection)
        .execute((service, idList, headerMap) -> service.delete(idList, headerMap), new IterableDozerMapper<>(Result.class))
        .withParam(deleteIds)
        .withParam(requestHeaders, OperationUtil::prepareHeaders);
  }

  /**
   * Deletes one or more records of the target API service server-side.
   *
   * @param config The current configuration
   * @param connection {@inheritDoc}
   * @param deleteIds A list of IDs of objects to delete in the server
   * @param requestHeaders Extra request headers
   * @return Bulk operation result with a {@link Result} for each object specified in the list
   */
  @Throws(CoreOperationErrorTypeProvider.class)
  public BulkOperationResult<Result> deleteMultiple(@Config SalesforceConfiguration config,
                                                    @Connection SOAPConnection connection,
                                                    @Content(primary = true)
                                                    @DisplayName("Records To Delete Ids") List<String> deleteIds,
                                                    @ParameterGroup(
                                                        name = "RequestHeaders") RequestHeaders requestHeaders) {

    // This makes the same service call as delete, with the per-id results wrapped in a
    // BulkOperationResult.
    return (BulkOperationResult<Result>) newExecutionBuilderFactory(config, connection)
        .execute((service, idList, headerMap) -> service.delete(idList, headerMap),
                 new BulkOperationResultMapper<Result>(Result.class))
        .withParam(deleteIds)
        .withParam(requestHeaders, OperationUtil::prepareHeaders);
  }

  /**
   * Converts leads into accounts, contacts, or opportunities
   *
   * @param config The current configuration
   * @param connection {@inheritDoc}
   * @param leadConvertRequest A valid Lead Convert request
   * @param requestHeaders Extra request headers
   * @return The results of the Lead convert operation including the IDs created
   */
  @Throws(CoreOperationErrorTypeProvider.class)
  public LeadConvertResult convertLead(@Config SalesforceConfiguration config, @Connection SOAPConnection connection,
                                       @Content(primary = true) LeadConvertRequest leadConvertRequest,
                                       @ParameterGroup(
                                           name = "RequestHeaders") RequestHeaders requestHeaders) {

    // The request is mapped to the partner API LeadConvert type by its own DozerMapper before the
    // service call. The reply is mapped back to LeadConvertResult, so mapping runs in both
    // directions.
    return (LeadConvertResult) newExecutionBuilderFactory(config, connection)
        .execute((service, leadConvert, headerMap) -> service.convertLead(leadConvert, headerMap),
                 new DozerMapper<LeadConvertResult>(LeadConvertResult.class))
        .withParam(leadConvertRequest, new DozerMapper<LeadConvert>(LeadConvert.class))
        .withParam(requestHeaders, OperationUtil::prepareHeaders);
  }

  /**
   * Finds duplicates. Use either DuplicateRuleHeader or a list of IDs.
   *
   * @param config The current configuration
   * @param connection {@inheritDoc}
   * @param ids A list of object ids to use when searching for duplicates
   * @param requestHeaders Extra request headers
   * @return List of {@link FindDuplicatesResult} objects
   */
  @Throws(CoreOperationErrorTypeProvider.class)
  public List<FindDuplicatesResult> findDuplicatesByIds(@Config SalesforceConfiguration config,
                                                        @Connection SOAPConnection connection,
                                                        @Content(primary = true)
                                                        @DisplayName("List of object ids used when searching for duplicates") List<String> ids,
                                                        @ParameterGroup(
                                                            name = "RequestHeaders") RequestHeaders requestHeaders) {

    // Duplicate results use a dedicated mapper from MapperFactory instead of the default Dozer
    // mapping used by the other list operations.
    return (List<FindDuplicatesResult>) newExecutionBuilderFactory(config, connection)
        .execute((service, idList, headerMap) -> service.findDuplicatesByIds(idList, headerMap),
                 new IterableDozerMapper<FindDuplicatesResult>(FindDuplicatesResult.class,
                                                               MapperFactory.findDuplicatesResultMapperBased()))
        .withParam(ids)
        .withParam(requestHeaders, OperationUtil::prepareHeaders);
  }

  /**
   * Finds duplicates. Use either DuplicateRuleHeader or a list of IDs.
   *
   * @param config The current configuration
   * @param connection {@inheritDoc}
   * @param criteria A list of objects to be searched
   * @param type The object type of the records being searched
   * @param requestHeaders Extra request headers
   * @return List of {@link FindDuplicatesResult} objects
   */
  @Throws(CoreOperationErrorTypeProvider.class)
  public List<FindDuplicatesResult> findDuplicates(@Config SalesforceConfiguration config,
                                                   @Connection SOAPConnection connection,
                                                   @MetadataKeyId(SObjectMetadataCategoryResolver.class) String type,
                                                   @Content(
                                                       primary = true) @TypeResolver(SObjectMetadataCategoryResolver.class) List<Map<String, Object>> criteria,
                                                   @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders) {

    // Unlike the other operations, this lambda takes the criteria before the object type, and the
    // withParam order follows it. The first argument is a List and the second a String, so
    // swapping the two withParam calls would pass each value to the wrong parameter of the service
    // call.
    return (List<FindDuplicatesResult>) newExecutionBuilderFactory(config, connection)
        .execute((service, criteriaList, objectType,
                  headerMap) -> service.findDuplicates(criteriaList, objectType, headerMap),
                 new IterableDozerMapper<FindDuplicatesResult>(FindDuplicatesResult.class,
                                                               MapperFactory.findDuplicatesResultMapperBased()))
        .withParam(criteria).withParam(type).withParam(requestHeaders, OperationUtil::prepareHeaders);
  }

}
