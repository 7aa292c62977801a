package org.mule.extension.salesforce.internal.operation;

import com.sforce.async.AsyncApiException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.mule.commons.atlantic.execution.builder.factory.InstanceExecutionBuilderFactory;
import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.bulk.BatchInfo;
import org.mule.extension.salesforce.api.bulk.BatchResult;
import org.mule.extension.salesforce.api.bulk.ContentType;
import org.mule.extension.salesforce.api.bulk.JobFailedRecordResults;
import org.mule.extension.salesforce.api.bulk.JobInfo;
import org.mule.extension.salesforce.api.bulk.JobSuccessfulRecordResult;
import org.mule.extension.salesforce.internal.config.SalesforceConfiguration;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.datasense.SObjectMetadataCategoryResolver;
import org.mule.extension.salesforce.internal.error.BulkOperationErrorTypeProvider;
import org.mule.extension.salesforce.internal.error.SalesforceErrorType;
import org.mule.extension.salesforce.internal.mapping.BatchInfoOperationResultMapper;
import org.mule.extension.salesforce.internal.mapping.BatchResultOperationResultMapper;
import org.mule.extension.salesforce.internal.mapping.BulkOperationResultMapper;
import org.mule.extension.salesforce.internal.mapping.JobFailedRecordOperationResultMapper;
import org.mule.extension.salesforce.internal.mapping.JobSuccessfulRecordOperationResultMapper;
import org.mule.extension.salesforce.internal.mapping.StreamOperationResultMapper;
import org.mule.extension.salesforce.internal.operation.util.OperationUtil;
import org.mule.extension.salesforce.internal.service.BatchService;
import org.mule.extension.salesforce.internal.service.BatchServiceImpl;
import org.mule.extension.salesforce.internal.service.exception.InvalidFieldException;
import org.mule.extension.salesforce.internal.service.exception.InvalidRequestDataException;
import org.mule.extension.salesforce.internal.service.exception.InvalidSessionException;
import org.mule.extension.salesforce.internal.service.exception.UnableToRetrieveResponseException;
import org.mule.extension.salesforce.internal.service.exception.UnableToSendRequestException;
import org.mule.extension.salesforce.internal.service.exception.handlers.AsyncApiExceptionHandler;
import org.mule.extension.salesforce.internal.service.exception.handlers.IOExceptionHandler;
import org.mule.runtime.api.bulk.BulkOperationResult;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.metadata.OutputResolver;
import org.mule.runtime.extension.api.annotation.metadata.TypeResolver;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.exception.ModuleException;

public class BatchOperations extends SalesforceOperations<BatchService> {

  /**
   * The base class receives BatchServiceImpl::new as the factory for the BatchService that each
   * operation's lambda receives as its first argument.
   */
  public BatchOperations() {
    super(BatchServiceImpl::new);
  }

  /**
   * Builds the execution factory shared by every operation in this class. The base builder is
   * extended with the exception mapping below. The Async API and I/O handlers are created per
   * failure and bound to the connection's resource owner id.
   */
  protected InstanceExecutionBuilderFactory<BatchService, Object> newExecutionBuilderFactory(SalesforceConfiguration config,
                                                                                             SOAPConnection connection) {
    // Each handler converts a failure into a ModuleException with a Salesforce error type, so
    // callers of these operations see typed errors rather than raw service exceptions. Every
    // lambda throws and none returns, so no handler swallows an error. The Exception handler is
    // registered last and catches whatever the more specific handlers above do not cover.
    return super.newExecutionBuilder(config, connection)
        .withExceptionHandler(AsyncApiException.class,
                              e -> {
                                // Delegates to the handler that maps Async API errors for this resource owner.
                                throw new AsyncApiExceptionHandler(connection.getResourceOwnerId()).handle(e);
                              })
        .withExceptionHandler(IOException.class,
                              e -> {
                                // Delegates to the handler that maps I/O errors for this resource owner.
                                throw new IOExceptionHandler(connection.getResourceOwnerId()).handle(e);
                              })
        .withExceptionHandler(UnableToSendRequestException.class,
                              e -> {
                                // A failed send becomes CONNECTIVITY and carries a Mule
                                // ConnectionException, so the runtime treats it as a broken
                                // connection and not as a data error. Only the message and the
                                // cause of e are kept; e itself is not attached.
                                throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY,
                                                          new ConnectionException(e.getCause()));
                              })
        .withExceptionHandler(InvalidSessionException.class,
                              e -> {
                                // An invalid session is handled exactly like a failed send. It
                                // becomes CONNECTIVITY with a ConnectionException built from the
                                // cause, so the connection is treated as unusable.
                                throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY,
                                                          new ConnectionException(e.getCause()));
                              })
        .withExceptionHandler(UnableToRetrieveResponseException.class,
                              e -> {
                                // A response that could not be read is not treated as a connection
                                // problem. It becomes INVALID_RESPONSE, and e is kept whole as the
                                // cause.
                                throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_RESPONSE, e);
                              })
        .withExceptionHandler(InvalidFieldException.class,
                              e -> {
                                // Invalid fields and invalid request data share one error type,
                                // INVALID_REQUEST_DATA, so callers cannot tell them apart by type
                                // alone.
                                throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_REQUEST_DATA, e);
                              })
        .withExceptionHandler(InvalidRequestDataException.class,
                              e -> {
                                // Same mapping as InvalidFieldException. Any change here should
                                // keep the two consistent.
                                throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_REQUEST_DATA, e);
                              })
        .withExceptionHandler(Exception.class,
                              e -> {
                                // Any other error is reported as UNKNOWN.
                                throw new ModuleException(e.getMessage(), SalesforceErrorType.UNKNOWN, e);
                              });
  }

  /**
   * Create multiple batches on a target object
   *
   * @param connection The active Salesforce connection for this thread.
   * @param jobInfoBatch The {@link JobInfo} batch to add in the creation.
   * @param objects A list of object maps. Example: [{DecSum=3.5, OddYear__c=true}, {DecSum=3.5, OddYear__c=true}]
   * @return a {@link BulkOperationResult} with a {@link BatchInfo} {@link Payload} and empty attributes.
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  public BulkOperationResult<BatchInfo> createMultipleBatch(@Config SalesforceConfiguration config,
                                                            @Connection SOAPConnection connection,
                                                            @DisplayName("Job info") JobInfo jobInfoBatch,
                                                            @Content(primary = true) @DisplayName("sObjects") @TypeResolver(SObjectMetadataCategoryResolver.class) List<Map<String, Object>> objects,
                                                            @DisplayName("Sobject Max Depth") @Optional(defaultValue = "5") Integer batchSobjectMaxDepth,
                                                            @ParameterGroup(
                                                                name = "RequestHeaders") RequestHeaders requestHeaders) {
    // The withParam order must match the lambda signature: jobInfo, objects, headers, maxDepth.
    // RequestHeaders is turned into a Map<String, String> by OperationUtil::prepareHeaders before
    // it reaches the service. This operation maps its result with BulkOperationResultMapper,
    // unlike the other batch-creating operations, which use BatchInfoOperationResultMapper.
    // batchSobjectMaxDepth is 5 when the caller leaves it unset.
    return newExecutionBuilderFactory(config, connection)
        .execute((BatchService service, JobInfo jobInfo, List<Map<String, Object>> sobjects, Map<String, String> headers,
                  Integer maxDepth) -> service
                      .createBatch(jobInfo, sobjects, headers, maxDepth),
                 new BulkOperationResultMapper(BatchInfo.class))
        .withParam(jobInfoBatch)
        .withParam(objects)
        .withParam(requestHeaders, OperationUtil::prepareHeaders)
        .withParam(batchSobjectMaxDepth);
  }

  /**
   * Creates a batch for a specific Job with a binary stream.
   *
   * @param connection The active Salesforce connection for this thread.
   * @param jobInfoBatchStream The {@link JobInfo} of the Job that is associated with the new batch.
   * @param stream A InputStream with the data to create in the new batch.
   * @param requestHeaders (optional) The headers of the request.
   * @return a {@link BulkOperationResult} with a {@link BatchInfo} {@link Payload} and empty attributes.
   */
  @Deprecated
  @Throws(BulkOperationErrorTypeProvider.class)
  public BulkOperationResult<BatchInfo> createMultipleBatchStream(@Config SalesforceConfiguration config,
                                                                  @Connection SOAPConnection connection,
                                                                  @DisplayName("Job info") JobInfo jobInfoBatchStream,
                                                                  @Content(primary = true) @DisplayName("Stream") InputStream stream,
                                                                  @ParameterGroup(
                                                                      name = "RequestHeaders") RequestHeaders requestHeaders) {
    // The stream is handed to the service as given. Parameter order is jobInfo, stream, then the
    // headers prepared from RequestHeaders.
    return newExecutionBuilderFactory(config, connection)
        .execute((BatchService service, JobInfo jobInfo, InputStream inputStream, Map<String, String> headers) -> service
            .createBatchStream(jobInfo, inputStream, headers),
                 new BatchInfoOperationResultMapper(BatchInfo.class))
        .withParam(jobInfoBatchStream)
        .withParam(stream)
        .withParam(requestHeaders, OperationUtil::prepareHeaders);
  }

  /**
   * Build a batch for a specific Job from list objects to insert, update, upsert or delete without using external id.
   *
   * @param connection The active Salesforce connection for this thread.
   * @param type The SObject name.
   * @param objects A list of object maps. Example: [{Name=Astronomer, Company_Code__c=COMP}, {Name=Astronomer2,
   *        Company_Code__c=COMP2}]
   * @return a {@link BulkOperationResult} with a {@link BatchInfo} {@link Payload} and empty attributes.
   */
  @OutputResolver(output = SObjectMetadataCategoryResolver.class)
  @Throws(BulkOperationErrorTypeProvider.class)
  public BulkOperationResult<BatchInfo> createMultipleBulk(@Config SalesforceConfiguration config,
                                                           @Connection SOAPConnection connection,
                                                           @MetadataKeyId(SObjectMetadataCategoryResolver.class) @DisplayName("sObject Type") String type,
                                                           @Content @DisplayName("sObjects") @TypeResolver(SObjectMetadataCategoryResolver.class) List<Map<String, Object>> objects,
                                                           @DisplayName("Sobject Max Depth") @Optional(defaultValue = "5") Integer batchSobjectMaxDepth) {
    // No JobInfo is passed here; the service works from the sObject type alone. Parameter order is
    // type, objects, maxDepth, and maxDepth is 5 when unset.
    return newExecutionBuilderFactory(config, connection)
        .execute((BatchService service, String sobjectType, List<Map<String, Object>> sobjects,
                  Integer maxDepth) -> service.createBulk(sobjectType, sobjects, maxDepth),
                 new BatchInfoOperationResultMapper(BatchInfo.class))
        .withParam(type)
        .withParam(objects)
        .withParam(batchSobjectMaxDepth);
  }

  /**
   * Create multiple batches for a specific Job with a SOQL query
   *
   * @param connection The active Salesforce connection for this thread.
   * @param jobInfoBatchForQuery The {@link JobInfo} batch to add in the creation.
   * @param batchQuery The SOQL query in the form of a plain text.
   * @return a {@link BulkOperationResult} with a {@link BatchInfo} {@link Payload} and empty attributes.
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  public BulkOperationResult<BatchInfo> createBulkForQuery(@Config SalesforceConfiguration config,
                                                           @Connection SOAPConnection connection,
                                                           @DisplayName("Job info") JobInfo jobInfoBatchForQuery,
                                                           @Content @DisplayName("Query") String batchQuery) {
    // The query text is passed as plain text together with the job it is added to. Parameter order
    // is jobInfo, then query.
    return newExecutionBuilderFactory(config, connection)
        .execute((BatchService service, JobInfo jobInfo, String query) -> service.createBatchForQuery(jobInfo, query),
                 new BatchInfoOperationResultMapper(BatchInfo.class))
        .withParam(jobInfoBatchForQuery)
        .withParam(batchQuery);
  }

  /**
   * Build a batch for a specific Job from list objects to update without using external id
   *
   * @param connection The active Salesforce connection for this thread.
   * @param type The SObject name.
   * @param objects A list of object maps. Example: [{Id=0035000000FKyPtAAL, Firstname=Charlie, Lastname=Brown},
   *        {Id=0035000000FKyPwAAL, Firstname=Peanut, Lastname=Brown}]
   * @return a {@link BulkOperationResult} with a {@link BatchInfo} {@link Payload} and empty attributes.
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  public BulkOperationResult<BatchInfo> updateMultipleBulk(@Config SalesforceConfiguration config,
                                                           @Connection SOAPConnection connection,
                                                           @MetadataKeyId(SObjectMetadataCategoryResolver.class) @DisplayName("sObject Type") String type,
                                                           @Content @DisplayName("sObjects") @TypeResolver(SObjectMetadataCategoryResolver.class) List<Map<String, Object>> objects,
                                                           @DisplayName("Sobject Max Depth") @Optional(defaultValue = "5") Integer batchSobjectMaxDepth) {
    // Same shape as createMultipleBulk but calls updateBulk. Parameter order is type, objects,
    // maxDepth.
    return newExecutionBuilderFactory(config, connection)
        .execute((BatchService service, String sobjectType, List<Map<String, Object>> sobjects,
                  Integer maxDepth) -> service.updateBulk(sobjectType, sobjects, maxDepth),
                 new BatchInfoOperationResultMapper(BatchInfo.class))
        .withParam(type)
        .withParam(objects)
        .withParam(batchSobjectMaxDepth);
  }

  /**
   * Build a batch for a specific Job from list objects to upsert with an external id
   *
   * @param connection The active Salesforce connection for this thread.
   * @param type The SObject name.
   * @param externalIdFieldName The name of the External ID Field
   * @param objects A list of object maps.
   *        Example: [{Name=THELIO, Book_Number__c=1234}, {Id=31234, Book_Number__c=1234}, {Name=THELIO4, Book_Number__c=1234}]
   * @return a {@link BulkOperationResult} with a {@link BatchInfo} {@link Payload} and empty attributes.
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  public BulkOperationResult<BatchInfo> upsertMultipleBulk(@Config SalesforceConfiguration config,
                                                           @Connection SOAPConnection connection,
                                                           @MetadataKeyId(SObjectMetadataCategoryResolver.class) @DisplayName("sObject Type") String type,
                                                           String externalIdFieldName,
                                                           @Content @DisplayName("sObjects") @TypeResolver(SObjectMetadataCategoryResolver.class) List<Map<String, Object>> objects,
                                                           @DisplayName("Sobject Max Depth") @Optional(defaultValue = "5") Integer batchSobjectMaxDepth) {
    // The lambda parameters bind to the withParam calls in order: type, externalIdFieldName,
    // objects, batchSobjectMaxDepth. sobjectType and externalIdField are both String, so swapping
    // those two calls still compiles but sends the field name as the object type.
    return newExecutionBuilderFactory(config, connection)
        .execute((BatchService service, String sobjectType, String externalIdField, List<Map<String, Object>> sobjects,
                  Integer maxDepth) -> service
                      .upsertBulk(sobjectType, externalIdField, sobjects, maxDepth),
                 new BatchInfoOperationResultMapper(BatchInfo.class))
        .withParam(type)
        .withParam(externalIdFieldName)
        .withParam(objects)
        .withParam(batchSobjectMaxDepth);
  }

  /**
   * Build a batch for a specific Job from list objects to delete permanently.
   *
   * @param connection The active Salesforce connection for this thread.
   * @param type The SObject name.
   * @param objects A list of object maps. Example: [{Id=50694GATJ15BDM3}, {Id=50694GATJ15BDM4}]
   * @return a {@link BulkOperationResult} with a {@link BatchInfo} {@link Payload} and empty attributes.
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  public BulkOperationResult<BatchInfo> hardDeleteMultiple(@Config SalesforceConfiguration config,
                                                           @Connection SOAPConnection connection,
                                                           @MetadataKeyId(SObjectMetadataCategoryResolver.class) @DisplayName("sObject Type") String type,
                                                           @Content @DisplayName("sObjects") @TypeResolver(SObjectMetadataCategoryResolver.class) List<Map<String, Object>> objects,
                                                           @DisplayName("Sobject Max Depth") @Optional(defaultValue = "5") Integer batchSobjectMaxDepth) {
    // Same shape as createMultipleBulk but calls hardDeleteBulk. Parameter order is type, objects,
    // maxDepth.
    return newExecutionBuilderFactory(config, connection)
        .execute((BatchService service, String sobjectType, List<Map<String, Object>> sobjects,
                  Integer maxDepth) -> service.hardDeleteBulk(sobjectType, sobjects, maxDepth),
                 new BatchInfoOperationResultMapper(BatchInfo.class))
        .withParam(type)
        .withParam(objects)
        .withParam(batchSobjectMaxDepth);
  }

  /**
   * Returns the result of the specified batch
   *
   * @param connection The active Salesforce connection for this thread.
   * @param batchToRetrieve The {@link BatchInfo} batch from which to retrieve the results.
   * @return a {@link BulkOperationResult} with a {@link BatchResult} {@link Payload} and empty attributes.
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  public BulkOperationResult<BatchResult> bulkResult(@Config SalesforceConfiguration config,
                                                     @Connection SOAPConnection connection,
                                                     @Content BatchInfo batchToRetrieve) {
    // Uses BatchResultOperationResultMapper because the payload is a BatchResult, not a BatchInfo.
    return newExecutionBuilderFactory(config, connection)
        .execute((BatchService service, BatchInfo batch) -> service.batchResult(batch),
                 new BatchResultOperationResultMapper(BatchResult.class))
        .withParam(batchToRetrieve);
  }

  /**
   * Returns the results of the specified batch as a stream of data
   *
   * @param connection The active Salesforce connection for this thread.
   * @param batchToRetrieve The {@link BatchInfo} batch from which to retrieve the results.
   * @param requestHeaders (optional) The headers of the request.
   * @return a {@link BulkOperationResult} with an {@link InputStream} {@link Payload} and empty attributes.
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  @MediaType("application/xml")
  public BulkOperationResult<InputStream> bulkResultStream(@Config SalesforceConfiguration config,
                                                           @Connection SOAPConnection connection,
                                                           @Content(primary = true) BatchInfo batchToRetrieve,
                                                           @ParameterGroup(
                                                               name = "RequestHeaders") RequestHeaders requestHeaders) {
    // The raw result stream is returned through StreamOperationResultMapper, and the operation
    // declares its output as application/xml. Headers are prepared from RequestHeaders the same
    // way as in the create operations.
    return newExecutionBuilderFactory(config, connection)
        .execute((BatchService service, BatchInfo batch, Map<String, String> headers) -> service.batchResultStream(batch,
                                                                                                                  headers),
                 new StreamOperationResultMapper(InputStream.class))
        .withParam(batchToRetrieve)
        .withParam(requestHeaders, OperationUtil::prepareHeaders);
  }

  /**
   * Get the batch info for a specific batch
   *
   * @param connection The active Salesforce connection for this thread.
   * @param batchToRetrieve The {@link BatchInfo} batch from which to retrieve the results.
   * @param contentType (optional) The content type of the result.
   * @return a {@link BulkOperationResult} with a {@link BatchInfo} {@link Payload} and empty attributes.
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  public BulkOperationResult<BatchInfo> bulkInfo(@Config SalesforceConfiguration config,
                                                 @Connection SOAPConnection connection,
                                                 @Content @DisplayName("Batch info") BatchInfo batchToRetrieve,
                                                 @Optional @DisplayName("Content type") ContentType contentType) {
    // contentType is optional, so the service may receive null when the caller leaves it unset.
    return newExecutionBuilderFactory(config, connection)
        .execute((BatchService service, BatchInfo batch, ContentType batchContentType) -> service.batchInfo(batch,
                                                                                                           batchContentType),
                 new BatchInfoOperationResultMapper(BatchInfo.class))
        .withParam(batchToRetrieve)
        .withParam(contentType);
  }

  /**
   * Returns the result of this batch as stream. The batch ID must be from a query batch.
   *
   * @param connection The active Salesforce connection for this thread.
   * @param batchToRetrieve The {@link BatchInfo} batch from which to retrieve the results.
   * @param requestHeaders (optional) The headers of the request.
   * @return a {@link BulkOperationResult} with an {@link InputStream} {@link Payload} and empty attributes.
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  @MediaType("application/xml")
  public BulkOperationResult<InputStream> queryMultipleResultStream(@Config SalesforceConfiguration config,
                                                                    @Connection SOAPConnection connection,
                                                                    @Content(
                                                                        primary = true) @DisplayName("Batch info") BatchInfo batchToRetrieve,
                                                                    @ParameterGroup(
                                                                        name = "RequestHeaders") RequestHeaders requestHeaders) {
    // Same wiring as bulkResultStream but calls queryResultStream. The BatchInfo given here must
    // come from a query batch.
    return newExecutionBuilderFactory(config, connection)
        .execute((BatchService service, BatchInfo batch, Map<String, String> headers) -> service.queryResultStream(batch,
                                                                                                                  headers),
                 new StreamOperationResultMapper(InputStream.class))
        .withParam(batchToRetrieve)
        .withParam(requestHeaders, OperationUtil::prepareHeaders);
  }

  /**
   * List all the batches status for a job
   *
   * @param connection The active Salesforce connection for this thread.
   * @param jobId The ID of the Job whose batches are listed.
   * @return a {@link BulkOperationResult} with a {@link BatchInfo} {@link Payload} and empty attributes.
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  public BulkOperationResult<BatchInfo> bulkInfoList(@Config SalesforceConfiguration config,
                                                     @Connection SOAPConnection connection, @Content String jobId) {
    // The job id is the content of the call and is passed to batchInfoList unchanged.
    return newExecutionBuilderFactory(config, connection)
        .execute((BatchService service, String job) -> service.batchInfoList(job),
                 new BatchInfoOperationResultMapper(BatchInfo.class))
        .withParam(jobId);
  }

  /**
   * Retrieves the successfully processed records from a bulk job.
   *
   * @param connection The active Salesforce connection for this thread.
   * @param id The ID of the Job
   * @return a {@link JobSuccessfulRecordResult} {@link Payload} and empty attributes.
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  public BulkOperationResult<JobSuccessfulRecordResult> retrieveRecordSuccessMultiple(@Config SalesforceConfiguration config,
                                                                                      @Connection SOAPConnection connection,
                                                                                      String id) {
    // id is a plain parameter, not the content of the call. The service method name is used as it
    // stands.
    return newExecutionBuilderFactory(config, connection)
        .execute((BatchService service, String jobId) -> service.getJobSuccessfullRecords(jobId),
                 new JobSuccessfulRecordOperationResultMapper(JobSuccessfulRecordResult.class))
        .withParam(id);
  }

  /**
   * Retrieves the failed records from a bulk job.
   *
   * @param connection The active Salesforce connection for this thread.
   * @param id The ID of the Job
   * @return a {@link JobFailedRecordResults} {@link Payload} and empty attributes.
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  public BulkOperationResult<JobFailedRecordResults> retrieveRecordFailureMultiple(@Config SalesforceConfiguration config,
                                                                                   @Connection SOAPConnection connection,
                                                                                   String id) {
    // Failed records come from checkJobFailureV2 and are mapped to JobFailedRecordResults.
    return newExecutionBuilderFactory(config, connection)
        .execute((BatchService service, String jobId) -> service.checkJobFailureV2(jobId),
                 new JobFailedRecordOperationResultMapper(JobFailedRecordResults.class))
        .withParam(id);
  }
}
