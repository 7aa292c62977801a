package org.mule.extension.salesforce.internal.operation;

import com.sforce.async.AsyncApiException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.mule.commons.atlantic.execution.builder.BiFunctionExecutionBuilder;
import org.mule.commons.atlantic.execution.builder.FunctionExecutionBuilder;
import org.mule.commons.atlantic.execution.builder.HexaFunctionExecutionBuilder;
import org.mule.commons.atlantic.execution.builder.PentaFunctionExecutionBuilder;
import org.mule.commons.atlantic.execution.builder.TetraFunctionExecutionBuilder;
import org.mule.commons.atlantic.execution.builder.TriFunctionExecutionBuilder;
import org.mule.commons.atlantic.execution.builder.factory.InstanceExecutionBuilderFactory;
import org.mule.commons.atlantic.lambda.function.BiFunction;
import org.mule.commons.atlantic.lambda.function.OctaFunction;
import org.mule.commons.atlantic.lambda.function.PentaFunction;
import org.mule.commons.atlantic.lambda.function.TetraFunction;
import org.mule.commons.atlantic.lambda.function.TriFunction;
import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.bulk.BatchInfo;
import org.mule.extension.salesforce.api.bulk.BatchResult;
import org.mule.extension.salesforce.api.bulk.BulkJobState;
import org.mule.extension.salesforce.api.bulk.BulkJobV2Result;
import org.mule.extension.salesforce.api.bulk.BulkV2OperationEnum;
import org.mule.extension.salesforce.api.bulk.ConcurrencyMode;
import org.mule.extension.salesforce.api.bulk.ContentType;
import org.mule.extension.salesforce.api.bulk.CreateJobRequest;
import org.mule.extension.salesforce.api.bulk.JobFailedRecordResults;
import org.mule.extension.salesforce.api.bulk.JobInfo;
import org.mule.extension.salesforce.api.bulk.JobSuccessfulRecordResult;
import org.mule.extension.salesforce.api.bulk.OperationEnum;
import org.mule.extension.salesforce.internal.config.SalesforceConfiguration;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.datasense.SObjectMetadataCategoryResolver;
import org.mule.extension.salesforce.internal.error.BulkOperationErrorTypeProvider;
import org.mule.extension.salesforce.internal.error.SalesforceErrorType;
import org.mule.extension.salesforce.internal.mapping.DozerMapper;
import org.mule.extension.salesforce.internal.mapping.IterableDozerMapper;
import org.mule.extension.salesforce.internal.operation.util.OperationUtil;
import org.mule.extension.salesforce.internal.service.BulkService;
import org.mule.extension.salesforce.internal.service.BulkServiceImpl;
import org.mule.extension.salesforce.internal.service.exception.InvalidFieldException;
import org.mule.extension.salesforce.internal.service.exception.InvalidRequestDataException;
import org.mule.extension.salesforce.internal.service.exception.InvalidSessionException;
import org.mule.extension.salesforce.internal.service.exception.UnableToRetrieveResponseException;
import org.mule.extension.salesforce.internal.service.exception.UnableToSendRequestException;
import org.mule.extension.salesforce.internal.service.exception.handlers.AsyncApiExceptionHandler;
import org.mule.extension.salesforce.internal.service.exception.handlers.IOExceptionHandler;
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
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * Set of operations to work with the Salesforce Bulk API
 */
public class BulkOperations extends SalesforceOperations<BulkService> {

  /**
   * The base class receives a BulkServiceImpl constructor reference, so it can build a service on
   * demand rather than holding one instance here.
   */
  public BulkOperations() {
    super(BulkServiceImpl::new);
  }

  /**
   * Builds the execution factory used by every operation in this class. It layers bulk-specific
   * exception translation on top of the base builder.
   */
  @Override
  protected InstanceExecutionBuilderFactory<BulkService, Object> newExecutionBuilderFactory(SalesforceConfiguration config,
                                                                                            SOAPConnection connection) {
    // Every handler below throws rather than returns, so a failure of a listed type leaves the
    // operation as a ModuleException, or as whatever the delegated handler throws. The catch-all
    // Exception handler is registered last, after every specific type.
    return super.newExecutionBuilder(config, connection)
        .withExceptionHandler(AsyncApiException.class,
                              e -> {
                                // AsyncApiException translation is delegated to a handler built
                                // per failure with this connection's resource owner id. That ties
                                // the resulting error to the connection that made the call.
                                throw new AsyncApiExceptionHandler(connection.getResourceOwnerId()).handle((AsyncApiException) e);
                              })
        .withExceptionHandler(IOException.class,
                              e -> {
                                // IOException gets the same per-failure handler, also keyed by the
                                // connection's resource owner id.
                                throw new IOExceptionHandler(connection.getResourceOwnerId()).handle((IOException) e);

                              })
        .withExceptionHandler(UnableToSendRequestException.class,
                              e -> {
                                // A send failure is classed as CONNECTIVITY. The
                                // ConnectionException cause is rebuilt from the message alone, so
                                // the original exception and its stack trace are not chained.
                                throw new ModuleException(((UnableToSendRequestException) e).getMessage(),
                                                          SalesforceErrorType.CONNECTIVITY,
                                                          new ConnectionException(((UnableToSendRequestException) e).getMessage()));
                              })
        .withExceptionHandler(InvalidSessionException.class, e -> {
          // An invalid session is also classed as CONNECTIVITY, with a cause rebuilt from the
          // message only.
          throw new ModuleException(((InvalidSessionException) e).getMessage(),
                                    SalesforceErrorType.CONNECTIVITY,
                                    new ConnectionException(((InvalidSessionException) e).getMessage()));
        })
        .withExceptionHandler(UnableToRetrieveResponseException.class,
                              e -> {
                                // Unlike the connectivity cases, a response failure keeps the
                                // original exception as the cause and is classed as
                                // INVALID_RESPONSE.
                                throw new ModuleException(((UnableToRetrieveResponseException) e).getMessage(),
                                                          SalesforceErrorType.INVALID_RESPONSE,
                                                          (UnableToRetrieveResponseException) e);
                              })
        .withExceptionHandler(InvalidFieldException.class, e -> {
          // Field errors are reported as INVALID_REQUEST_DATA, the same type as general
          // request-data errors, with the original exception kept as the cause.
          throw new ModuleException(((InvalidFieldException) e).getMessage(),
                                    SalesforceErrorType.INVALID_REQUEST_DATA,
                                    (InvalidFieldException) e);
        })
        .withExceptionHandler(InvalidRequestDataException.class, e -> {
          throw new ModuleException(((InvalidRequestDataException) e).getMessage(),
                                    SalesforceErrorType.INVALID_REQUEST_DATA,
                                    (InvalidRequestDataException) e);
        })
        .withExceptionHandler(Exception.class,
                              e -> {
                                // Any remaining exception becomes UNKNOWN with the original as the
                                // cause. Its message may be null if the exception carried none.
                                throw new ModuleException(((Exception) e).getMessage(),
                                                          SalesforceErrorType.UNKNOWN,
                                                          (Exception) e);
                              });
  }

  /**
   * Creates a new job with the specified information.
   *
   * @param operation        the operation to perform for the job.
   * @param type             the object that this job will process.
   * @param createJobRequest definition of the job to be made
   * @return a JobInfo representing the definition of the job was created.
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  public JobInfo createJob(@Config SalesforceConfiguration config, @Connection SOAPConnection connection, OperationEnum operation,
                           @MetadataKeyId(SObjectMetadataCategoryResolver.class) String type,
                           @Content(primary = true) @Optional CreateJobRequest createJobRequest,
                           @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders) {

    // The four withParam calls feed the lambda's arguments in order: operation, type, request,
    // headers. Unlike the batch operations, the headers go through as a RequestHeaders object, not
    // via prepareHeaders, because the service's createJob takes that type. createJobRequest is
    // optional and may be null.
    return newExecutionBuilderFactory(config, connection)
        .execute((PentaFunction<BulkService, OperationEnum, String, CreateJobRequest, RequestHeaders, Object>) (service, jobOperation, sobjectType,
                                                                                                                request, headers) -> service
                                                                                                                    .createJob(jobOperation,
                                                                                                                               sobjectType,
                                                                                                                               request,
                                                                                                                               headers),
                 new DozerMapper(JobInfo.class))
        .withParam(operation)
        .withParam(type)
        .withParam(createJobRequest)
        .withParam(requestHeaders);

  }

  /**
   * Closes the job.
   *
   * @param jobId Set the object ID field using a reference object that has a valid job ID.
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  public JobInfo closeJob(@Config SalesforceConfiguration config, @Connection SOAPConnection connection,
                          @DisplayName("Job id") String jobId) {

    // Only the job id is bound. The service result is mapped to JobInfo.
    return newExecutionBuilderFactory(config, connection)
        .execute((BiFunction<BulkService, String, Object>) (service, id) -> service.closeJob(id), new DozerMapper(JobInfo.class))
        .withParam(jobId);
  }

  /**
   * Aborts the job.
   *
   * @param jobId Set the object ID field using a reference object that has a valid job ID.
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  public JobInfo abortJob(@Config SalesforceConfiguration config, @Connection SOAPConnection connection,
                          @DisplayName("Job id") String jobId) {
    // Same shape as closing a job: one bound id, with the result mapped to JobInfo.
    return newExecutionBuilderFactory(config, connection)
        .execute((BiFunction<BulkService, String, Object>) (service, id) -> service.abortJob(id), new DozerMapper(JobInfo.class))
        .withParam(jobId);
  }

  /**
   * Retrieves the current state of a job.
   *
   * @param jobId       Set the object ID field using a reference object that has a valid job ID.
   * @param contentType the content type of the job.
   *
   * @return the JobInfo with the given jobId
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  public JobInfo jobInfo(@Config SalesforceConfiguration config, @Connection SOAPConnection connection,
                         @DisplayName("Job id") String jobId, @Optional @DisplayName("Content type") ContentType contentType) {

    // contentType is optional and may be null. It is forwarded unchanged to the service together
    // with the job id.
    return newExecutionBuilderFactory(config, connection)
        .execute((TriFunction<BulkService, String, ContentType, Object>) (service, id, format) -> service.jobInfo(id, format),
                 new DozerMapper(JobInfo.class))
        .withParam(jobId)
        .withParam(contentType);
  }

  /**
   * Creates a new batch using SObjects.
   *
   * @param batchSobjectMaxDepth defines the max depth of data to be sent
   * @param jobInfoBatch         the job associated with this batch
   * @param objects              The batch of objects to add to the job
   *
   * @return a new batch definition object
   */
  @Deprecated
  @Throws(BulkOperationErrorTypeProvider.class)
  public BatchInfo createBatch(@Config SalesforceConfiguration config, @Connection SOAPConnection connection,
                               @DisplayName("Job info") JobInfo jobInfoBatch,
                               @Content(primary = true) @DisplayName("sObjects") @TypeResolver(SObjectMetadataCategoryResolver.class) List<Map<String, Object>> objects,
                               @DisplayName("Sobject Max Depth") @Optional(defaultValue = "5") Integer batchSobjectMaxDepth,
                               @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders) {

    // The withParam order (job, records, headers, depth) differs from the method signature order
    // but matches the lambda's parameters. Keep the two aligned, since binding is positional. The
    // headers are turned into a Map by OperationUtil::prepareHeaders before they reach the
    // service. When omitted, depth defaults to 5.
    return newExecutionBuilderFactory(config, connection)
        .execute((PentaFunction<BulkService, JobInfo, List<Map<String, Object>>, Map<String, String>, Integer, Object>) (service, jobInfo, records, headers, maxDepth) -> service
            .createBatch(jobInfo, records, headers, maxDepth), new DozerMapper(BatchInfo.class))
        .withParam(jobInfoBatch)
        .withParam(objects)
        .withParam(requestHeaders, OperationUtil::prepareHeaders)
        .withParam(batchSobjectMaxDepth);
  }

  /**
   * Creates a new batch using an input stream.
   *
   * @param jobInfoBatchStream the job associated with this batch
   * @param stream             a stream containing the contents of this batch
   * @return a new batch definition object
   */
  @Deprecated
  @Throws(BulkOperationErrorTypeProvider.class)
  public BatchInfo createBatchStream(@Config SalesforceConfiguration config, @Connection SOAPConnection connection,
                                     @DisplayName("Job info") JobInfo jobInfoBatchStream,
                                     @Content(primary = true) @DisplayName("Stream") InputStream stream,
                                     @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders) {
    // Params bind in the order job, stream, headers, matching the lambda. The headers are
    // converted with prepareHeaders. The stream is handed to the service as given.
    return newExecutionBuilderFactory(config, connection)
        .execute((TetraFunction<BulkService, JobInfo, InputStream, Map<String, String>, Object>) (service, jobInfo, input, headers) -> service
            .createBatchStream(jobInfo, input, headers), new DozerMapper(BatchInfo.class))
        .withParam(jobInfoBatchStream)
        .withParam(stream)
        .withParam(requestHeaders, OperationUtil::prepareHeaders);
  }

  /**
   * Create and load a batch of objects for this job.
   *
   * @param type                 object Type
   * @param batchSobjectMaxDepth defines the max depth of data to be sent
   * @param objects              The batch of objects to add to the job
   *
   * @return a new batch definition object
   */
  @Deprecated
  @OutputResolver(output = SObjectMetadataCategoryResolver.class)
  @Throws(BulkOperationErrorTypeProvider.class)
  public BatchInfo createBulk(@Config SalesforceConfiguration config, @Connection SOAPConnection connection,
                              @MetadataKeyId(SObjectMetadataCategoryResolver.class) @DisplayName("sObject Type") String type,
                              @DisplayName("sObjects") @Content @TypeResolver(SObjectMetadataCategoryResolver.class) List<Map<String, Object>> objects,
                              @DisplayName("Sobject Max Depth") @Optional(defaultValue = "5") Integer batchSobjectMaxDepth) {
    // This variant takes no request headers. Only type, records and depth are bound, and depth
    // defaults to 5 when omitted.
    return newExecutionBuilderFactory(config, connection)
        .execute((TetraFunction<BulkService, String, List<Map<String, Object>>, Integer, Object>) (service, sobjectType, records, maxDepth) -> service
            .createBulk(sobjectType, records, maxDepth), new DozerMapper(BatchInfo.class))
        .withParam(type)
        .withParam(objects)
        .withParam(batchSobjectMaxDepth);
  }

  /**
   * Creates a batch in this job from the SOQL query.
   *
   * @param jobInfoBatchForQuery the job associated with this batch
   * @param batchQuery           the query SOQL to perform
   * @return a new batch definition object
   */
  @Deprecated
  @Throws(BulkOperationErrorTypeProvider.class)
  public BatchInfo createBatchForQuery(@Config SalesforceConfiguration config, @Connection SOAPConnection connection,
                                       @DisplayName("Job info") JobInfo jobInfoBatchForQuery,
                                       @Content @DisplayName("Query") String batchQuery) {
    // The SOQL text is passed to the service unchanged; nothing in this method parses or checks
    // it.
    return newExecutionBuilderFactory(config, connection)
        .execute((TriFunction<BulkService, JobInfo, String, Object>) (service, jobInfo, query) -> service
            .createBatchForQuery(jobInfo, query), new DozerMapper(BatchInfo.class))
        .withParam(jobInfoBatchForQuery)
        .withParam(batchQuery);
  }

  /**
   * Update the list of objects using the ID field. The id is extracted from each SObject in the list
   *
   * @param type                 object Type
   * @param batchSobjectMaxDepth defines the max depth of data to be sent
   * @param objects              The list of objects to update into the job
   *
   * @return a new batch definition object
   */
  @Deprecated
  @Throws(BulkOperationErrorTypeProvider.class)
  public BatchInfo updateBulk(@Config SalesforceConfiguration config, @Connection SOAPConnection connection,
                              @MetadataKeyId(SObjectMetadataCategoryResolver.class) @DisplayName("sObject Type") String type,
                              @DisplayName("sObjects") @Content @TypeResolver(SObjectMetadataCategoryResolver.class) List<Map<String, Object>> objects,
                              @DisplayName("Sobject Max Depth") @Optional(defaultValue = "5") Integer batchSobjectMaxDepth) {
    // Same parameter order as creating a bulk: type, records, depth.
    return newExecutionBuilderFactory(config, connection)
        .execute((TetraFunction<BulkService, String, List<Map<String, Object>>, Integer, Object>) (service, sobjectType, records, maxDepth) -> service
            .updateBulk(sobjectType, records, maxDepth), new DozerMapper(BatchInfo.class))
        .withParam(type)
        .withParam(objects)
        .withParam(batchSobjectMaxDepth);
  }

  /**
   * Upsert the list of objects. The external ID field name is parametrized
   *
   * @param type                 object Type
   * @param externalIdFieldName  the external id field name of created objects
   * @param batchSobjectMaxDepth defines the max depth of data to be sent
   * @param objects              The list of objects to upsert into the job
   * @return a new batch definition object
   */
  @Deprecated
  @Throws(BulkOperationErrorTypeProvider.class)
  public BatchInfo upsertBulk(@Config SalesforceConfiguration config, @Connection SOAPConnection connection,
                              @MetadataKeyId(SObjectMetadataCategoryResolver.class) @DisplayName("sObject Type") String type,
                              String externalIdFieldName,
                              @DisplayName("sObjects") @Content @TypeResolver(SObjectMetadataCategoryResolver.class) List<Map<String, Object>> objects,
                              @DisplayName("Sobject Max Depth") @Optional(defaultValue = "5") Integer batchSobjectMaxDepth) {
    // Params bind to the lambda by position, in call order. Type and externalIdFieldName are both
    // String, so swapping their withParam calls would still compile but send the field name as the
    // sObject type.
    return newExecutionBuilderFactory(config, connection)
        .execute((PentaFunction<BulkService, String, String, List<Map<String, Object>>, Integer, Object>) (service, sobjectType, externalIdField, records, maxDepth) -> service
            .upsertBulk(sobjectType, externalIdField, records, maxDepth), new DozerMapper(BatchInfo.class))
        .withParam(type)
        .withParam(externalIdFieldName)
        .withParam(objects)
        .withParam(batchSobjectMaxDepth);
  }

  /**
   * Delete the list of objects using the ID field. The id is extracted from each SObject in the list
   *
   * @param type                 object Type
   * @param batchSobjectMaxDepth defines the max depth of data to be sent
   * @param objects              The list of objects to delete into the job
   * @return a new batch definition object
   */
  @Deprecated
  @Throws(BulkOperationErrorTypeProvider.class)
  public BatchInfo hardDeleteBulk(@Config SalesforceConfiguration config, @Connection SOAPConnection connection,
                                  @MetadataKeyId(SObjectMetadataCategoryResolver.class) @DisplayName("sObject Type") String type,
                                  @DisplayName("sObjects") @Content @TypeResolver(SObjectMetadataCategoryResolver.class) List<Map<String, Object>> objects,
                                  @DisplayName("Sobject Max Depth") @Optional(defaultValue = "5") Integer batchSobjectMaxDepth) {
    // Same parameter order as creating a bulk: type, records, depth. No request headers are sent.
    return newExecutionBuilderFactory(config, connection)
        .execute((TetraFunction<BulkService, String, List<Map<String, Object>>, Integer, Object>) (service, sobjectType, records, maxDepth) -> service
            .hardDeleteBulk(sobjectType, records, maxDepth), new DozerMapper(BatchInfo.class))
        .withParam(type)
        .withParam(objects)
        .withParam(batchSobjectMaxDepth);
  }

  /**
   * Retrieves the results for a Batch.
   *
   * @param batchToRetrieve Set the object ID field using a reference object that has a valid batch ID.
   * @param contentType     the content type of the batch.
   * @return The batch results.
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  public BatchResult batchResult(@Config SalesforceConfiguration config, @Connection SOAPConnection connection,
                                 @Content BatchInfo batchToRetrieve, @Optional @DisplayName("Content type") ContentType contentType) {
    // The batch info is passed whole, and contentType may be null. The service result is mapped to
    // BatchResult.
    return newExecutionBuilderFactory(config, connection)
        .execute((TriFunction<BulkService, BatchInfo, ContentType, Object>) (service, batch, format) -> service
            .batchResult(batch, format), new DozerMapper(BatchResult.class))
        .withParam(batchToRetrieve)
        .withParam(contentType);
  }

  /**
   * Retrieves the results for a Batch as a stream.
   *
   * @param batchToRetrieve Set the object ID field using a reference object that has a valid batch ID.
   * @return The batch results.
   */
  @Deprecated
  @Throws(BulkOperationErrorTypeProvider.class)
  @MediaType(MediaType.APPLICATION_XML)
  public InputStream batchResultStream(@Config SalesforceConfiguration config, @Connection SOAPConnection connection,
                                       @Content(primary = true) BatchInfo batchToRetrieve,
                                       @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders) {
    // No mapper is given, so the service's stream goes to the caller unmapped, declared as XML.
    // Headers are converted by prepareHeaders first.
    return newExecutionBuilderFactory(config, connection)
        .execute((TriFunction<BulkService, BatchInfo, Map<String, String>, Object>) (service, batch, headers) -> service
            .batchResultStream(batch, headers))
        .withParam(batchToRetrieve)
        .withParam(requestHeaders, OperationUtil::prepareHeaders);
  }

  /**
   * Retrieves complete information about the status of a batch.
   *
   * @param batchToRetrieve Set the object ID field using a reference object that has a valid batch ID.
   * @return The complete information about the batch (status, number of failed records...)
   */
  @Deprecated
  @Throws(BulkOperationErrorTypeProvider.class)
  public BatchInfo batchInfo(@Config SalesforceConfiguration config, @Connection SOAPConnection connection,
                             @Content @DisplayName("Batch info") BatchInfo batchToRetrieve,
                             @Optional @DisplayName("Content type") ContentType contentType) {
    // Same binding as batch result, but the service result is mapped to BatchInfo.
    return newExecutionBuilderFactory(config, connection)
        .execute((TriFunction<BulkService, BatchInfo, ContentType, Object>) (service, batch, format) -> service
            .batchInfo(batch, format), new DozerMapper(BatchInfo.class))
        .withParam(batchToRetrieve)
        .withParam(contentType);
  }

  /**
   * Retrieves the result stream of a query batch.
   *
   * @param batchToRetrieve object with batch info
   * @param requestHeaders  the custom headers to add to the request
   * @return the result stream of the given batch
   */
  @Deprecated
  @Throws(BulkOperationErrorTypeProvider.class)
  @MediaType(MediaType.APPLICATION_XML)
  public InputStream queryResultStream(@Config SalesforceConfiguration config, @Connection SOAPConnection connection,
                                       @Content(primary = true) @DisplayName("Batch info") BatchInfo batchToRetrieve,
                                       @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders) {
    // As with the batch result stream, the query result stream is returned unmapped and the
    // headers are converted with prepareHeaders.
    return newExecutionBuilderFactory(config, connection)
        .execute((TriFunction<BulkService, BatchInfo, Map<String, String>, Object>) (service, batch, headers) -> service
            .queryResultStream(batch, headers))
        .withParam(batchToRetrieve)
        .withParam(requestHeaders, OperationUtil::prepareHeaders);
  }

  /**
   * Retrieves a {@link List} of all {@link BatchInfo} associated to the {@link JobInfo} with the given <code>jobId</code>.
   *
   * @param jobId       Set the object Id using a valid job id
   * @param contentType the content type of the job.
   * @return The list of the batches for this job
   */
  @Deprecated
  @Throws(BulkOperationErrorTypeProvider.class)
  public List<BatchInfo> batchInfoList(@Config SalesforceConfiguration config, @Connection SOAPConnection connection,
                                       @Content String jobId, @Optional @DisplayName("Content type") ContentType contentType) {
    // IterableDozerMapper maps each element of the returned collection to BatchInfo, not the
    // collection as a whole. contentType is optional and may be null.
    return newExecutionBuilderFactory(config, connection)
        .execute((TriFunction<BulkService, String, ContentType, List<BatchInfo>>) (service, id, format) -> service
            .batchInfoList(id, format), new IterableDozerMapper(BatchInfo.class))
        .withParam(jobId)
        .withParam(contentType);
  }

  /**
   * Creates an v2 bulk job.
   *
   * @param objectType the object that this job will process.
   * @return the state of the job that was created.
   */
  @OutputResolver(output = SObjectMetadataCategoryResolver.class)
  @Throws(BulkOperationErrorTypeProvider.class)
  public BulkJobState createJobBulkV2(@Config SalesforceConfiguration config, @Connection SOAPConnection connection,
                                      @MetadataKeyId(SObjectMetadataCategoryResolver.class) String objectType,
                                      @DisplayName("sObjects") @TypeResolver(
                                          SObjectMetadataCategoryResolver.class) @Content InputStream sObjects,
                                      BulkV2OperationEnum operation, @Optional(defaultValue = "LF") String lineEnding,
                                      @Optional(defaultValue = "COMMA") String columnDelimiter,
                                      @Optional(defaultValue = "CSV") @Placement(
                                          tab = "Advanced",
                                          order = 5) @Summary(
                                              "The only value allowed is CSV. If any other value is selected an exception will be thrown") @DisplayName("Content type(Deprecated)") ContentType contentType,
                                      @Optional @Summary("Required for upsert operations") String externalIdFieldName) {
    // Seven params follow the service in the OctaFunction, and the withParam calls must stay in
    // the same order as the lambda's parameters. Line ending defaults to LF, delimiter to COMMA
    // and content type to CSV. None of these values is checked here; all are forwarded unchanged,
    // and the external id field name may be null.
    return newExecutionBuilderFactory(config, connection)
        .execute((OctaFunction<BulkService, String, InputStream, BulkV2OperationEnum, String, String, ContentType, String, Object>) (service, sobjectType, content, jobOperation, lineEnd, delimiter, format, externalId) -> service
            .createBulkV2(sobjectType, content, jobOperation, lineEnd, delimiter, format, externalId))
        .withParam(objectType)
        .withParam(sObjects)
        .withParam(operation)
        .withParam(lineEnding)
        .withParam(columnDelimiter)
        .withParam(contentType)
        .withParam(externalIdFieldName);
  }

  /**
   * Retrieves the current state of a bulk job.
   *
   * @param id Id of job
   * @return the state of the requested job
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  public BulkJobState getBulkJobStateBulkV2(@Config SalesforceConfiguration config, @Connection SOAPConnection connection,
                                            String id) {
    // The lambda parameter is named id2 because Java forbids a lambda parameter from reusing the
    // name of the enclosing method's parameter id. No mapper is given, so the service's result is
    // returned as it comes back.
    return newExecutionBuilderFactory(config, connection)
        .execute((BiFunction<BulkService, String, Object>) (service, id2) -> service.getBulkV2State(id2))
        .withParam(id);
  }

  /**
   * DEPRECATED.
   * <p>
   * Retrieve successful results for a job. This method takes as inputs the JobID.
   *
   * @param id Id of the Job
   * @return the successful records of the requested job
   */
  @Deprecated
  @Throws(BulkOperationErrorTypeProvider.class)
  public List<JobSuccessfulRecordResult> retrieveRecordSuccessBulkV2(@Config SalesforceConfiguration config,
                                                                     @Connection SOAPConnection connection, String id) {
    // No mapper is given, so the service's result is returned unmapped and must already match the
    // declared list type.
    return newExecutionBuilderFactory(config, connection)
        .execute((BiFunction<BulkService, String, Object>) (service, id2) -> service.getJobSuccessfullRecords(id2))
        .withParam(id);
  }

  /**
   * DEPRECATED.
   *
   * Retrieve failed results for a job. This method takes as inputs the JobID.
   *
   * @param id the job Id
   * @return the failed records of the requested job
   */
  @Deprecated
  @Throws(BulkOperationErrorTypeProvider.class)
  public List<JobFailedRecordResults> retrieveRecordFailureBulkV2(@Config SalesforceConfiguration config,
                                                                  @Connection SOAPConnection connection, String id) {
    // Same shape as the success-records call: the service result is returned unmapped under the
    // declared list type.
    return newExecutionBuilderFactory(config, connection)
        .execute((BiFunction<BulkService, String, Object>) (service, id2) -> service.checkJobFailureV2(id2))
        .withParam(id);
  }

  /**
   * Deletes a job. This method takes as inputs the JobID.
   *
   * @param id the job Id
   * @return the response of the delete request
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  @MediaType(value = MediaType.TEXT_PLAIN)
  public String deleteJobV2(@Config SalesforceConfiguration config, @Connection SOAPConnection connection, String id) {
    // The service's delete result is returned unmapped and declared as plain text.
    return newExecutionBuilderFactory(config, connection)
        .execute((BiFunction<BulkService, String, Object>) (service, id2) -> service.deleteJob(id2))
        .withParam(id);
  }

  /**
   * Abort a job. This method takes as inputs the JobID.
   *
   * @param id id of the requested job
   * @return the state of the requested job
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  public BulkJobState abortJobV2(@Config SalesforceConfiguration config, @Connection SOAPConnection connection, String id) {
    // The abort result is returned unmapped as a BulkJobState.
    return newExecutionBuilderFactory(config, connection)
        .execute((BiFunction<BulkService, String, Object>) (service, id2) -> service.abortJobV2(id2))
        .withParam(id);
  }

  /**
   * Gets all bulk v2 jobs
   *
   * @param concurrencyMode     the concurrency mode of the jobs
   * @param isPkChunkingEnabled whether PK chunking is enabled
   *
   * @return a list of all bulk v2 jobs
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  public List<BulkJobV2Result> getAllJobsV2(@Config SalesforceConfiguration config, @Connection SOAPConnection connection,
                                            @Optional(defaultValue = "Parallel") ConcurrencyMode concurrencyMode,
                                            @Optional(defaultValue = "true") boolean isPkChunkingEnabled) {
    // The primitive boolean is boxed to Boolean to fit the TriFunction's type argument. When
    // omitted, concurrency mode defaults to Parallel and chunking to true.
    return newExecutionBuilderFactory(config, connection)
        .execute((TriFunction<BulkService, ConcurrencyMode, Boolean, Object>) (service, mode, chunking) -> service
            .getAllJobsV2(mode, chunking))
        .withParam(concurrencyMode)
        .withParam(isPkChunkingEnabled);
  }


}
