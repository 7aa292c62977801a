/*
 * Exposes the Salesforce Bulk job and batch steps as Mule operations. Every method follows one
 * pattern: newExecutionBuilder with the config and connection, then execute with a lambda that
 * forwards its arguments to the matching BulkService method, often with a mapper naming the
 * connector type the result becomes, then one withParam per lambda argument in the same order. The
 * parameter types fix the order a flow needs. createJob yields the JobInfo that the batch-creating
 * operations require, and a BatchInfo feeds the status and result operations. createBulk and the
 * other Bulk operations need only an object type and records.
 */
package org.mule.extension.salesforce.internal.operation;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.bulk.BatchInfo;
import org.mule.extension.salesforce.api.bulk.BatchResult;
import org.mule.extension.salesforce.api.bulk.ContentType;
import org.mule.extension.salesforce.api.bulk.CreateJobRequest;
import org.mule.extension.salesforce.api.bulk.JobInfo;
import org.mule.extension.salesforce.api.bulk.OperationEnum;
import org.mule.extension.salesforce.api.error.BulkOperationErrorTypeProvider;
import org.mule.extension.salesforce.internal.config.SalesforceConfiguration;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.datasense.SObjectMetadataCategoryResolver;
import org.mule.extension.salesforce.internal.error.BulkExceptionHandler;
import org.mule.extension.salesforce.internal.mapping.DozerMapper;
import org.mule.extension.salesforce.internal.mapping.IterableDozerMapper;
import org.mule.extension.salesforce.internal.operation.util.OperationUtil;
import org.mule.extension.salesforce.internal.service.BulkService;
import org.mule.extension.salesforce.internal.service.BulkServiceImpl;
import org.mule.runtime.extension.api.annotation.OnException;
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

@OnException(BulkExceptionHandler.class)
public class BulkOperations extends SalesforceOperations<BulkService> {

  /**
   * Gives the superclass BulkServiceImpl's constructor as the source of the BulkService each
   * lambda receives.
   */
  public BulkOperations() {
    super(BulkServiceImpl::new);
  }

  /**
   * Every operation in this class declares its error types through the same
   * BulkOperationErrorTypeProvider. createJobRequest is optional, so the lambda can receive null
   * for it. The headers group is passed on as given.
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  public JobInfo createJob(@Config SalesforceConfiguration config, @Connection SOAPConnection connection,
                           OperationEnum operation,
                           @MetadataKeyId(SObjectMetadataCategoryResolver.class) String type,
                           @Content(primary = true) @Optional CreateJobRequest createJobRequest,
                           @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders) {

    // The lambda receives operation, type, request and headers in the order of the four withParam
    // calls. DozerMapper(JobInfo.class) turns the service result into the connector's JobInfo.
    return newExecutionBuilder(config, connection)
        .execute((service, operationEnum, objectType, jobRequest, headers) -> service.createJob(operationEnum, objectType,
                                                                                                jobRequest, headers),
                 new DozerMapper(JobInfo.class))
        .withParam(operation)
        .withParam(type)
        .withParam(createJobRequest)
        .withParam(requestHeaders);
  }

  /**
   * closeJob, abortJob and jobInfo differ only in the BulkService method they call. Each takes the
   * job id as a plain string and maps the reply to JobInfo.
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  public JobInfo closeJob(@Config SalesforceConfiguration config, @Connection SOAPConnection connection,
                          @DisplayName("Job id") String jobId) {

    return newExecutionBuilder(config, connection)
        .execute((service, id) -> service.closeJob(id), new DozerMapper(JobInfo.class))
        .withParam(jobId);
  }

  /**
   * Same shape as closeJob, but calls abortJob on the service.
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  public JobInfo abortJob(@Config SalesforceConfiguration config, @Connection SOAPConnection connection,
                          @DisplayName("Job id") String jobId) {

    return newExecutionBuilder(config, connection)
        .execute((service, id) -> service.abortJob(id), new DozerMapper(JobInfo.class))
        .withParam(jobId);
  }

  /**
   * Reads the current job state. No check is made here on the id before it is forwarded.
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  public JobInfo jobInfo(@Config SalesforceConfiguration config, @Connection SOAPConnection connection,
                         @DisplayName("Job id") String jobId) {

    return newExecutionBuilder(config, connection)
        .execute((service, id) -> service.jobInfo(id), new DozerMapper(JobInfo.class))
        .withParam(jobId);
  }

  /**
   * Adds records to an existing job. Records arrive as a list of field maps typed by the object
   * metadata, and batchSobjectMaxDepth defaults to 5 when left unset.
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  public BatchInfo createBatch(@Config SalesforceConfiguration config, @Connection SOAPConnection connection,
                               @DisplayName("Job info") JobInfo jobInfoBatch,
                               @Content(primary = true) @DisplayName("sObjects") @TypeResolver(SObjectMetadataCategoryResolver.class) List<Map<String, Object>> objects,
                               @DisplayName("Sobject Max Depth") @Optional(defaultValue = "5") Integer batchSobjectMaxDepth,
                               @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders) {

    // Headers pass through OperationUtil::prepareHeaders before reaching the lambda, while the
    // other three values go in unchanged. The withParam order of job, records, headers and depth
    // must match the lambda parameters.
    return newExecutionBuilder(config, connection)
        .execute((service, jobInfo, sobjects, headers,
                  maxDepth) -> service.createBatch(jobInfo, sobjects, headers, maxDepth), new DozerMapper(BatchInfo.class))
        .withParam(jobInfoBatch)
        .withParam(objects)
        .withParam(requestHeaders, OperationUtil::prepareHeaders)
        .withParam(batchSobjectMaxDepth);
  }

  /**
   * Sends a stream to the job instead of a record list, so there is no depth parameter. The result
   * is still mapped to BatchInfo and the headers are prepared as in createBatch.
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  public BatchInfo createBatchStream(@Config SalesforceConfiguration config, @Connection SOAPConnection connection,
                                     @DisplayName("Job info") JobInfo jobInfoBatchStream,
                                     @Content(primary = true) @DisplayName("Stream") InputStream stream,
                                     @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders) {

    return newExecutionBuilder(config, connection)
        .execute((service, jobInfo, payload,
                  headers) -> service.createBatchStream(jobInfo, payload, headers), new DozerMapper(BatchInfo.class))
        .withParam(jobInfoBatchStream)
        .withParam(stream)
        .withParam(requestHeaders, OperationUtil::prepareHeaders);
  }

  /**
   * Creates records in bulk without an explicit job argument. Only the object type, records and
   * depth are needed.
   */
  @OutputResolver(output = SObjectMetadataCategoryResolver.class)
  @Throws(BulkOperationErrorTypeProvider.class)
  public BatchInfo createBulk(@Config SalesforceConfiguration config, @Connection SOAPConnection connection,
                              @MetadataKeyId(SObjectMetadataCategoryResolver.class) @DisplayName("sObject Type") String type,
                              @DisplayName("sObjects") @Content @TypeResolver(SObjectMetadataCategoryResolver.class) List<Map<String, Object>> objects,
                              @DisplayName("Sobject Max Depth") @Optional(defaultValue = "5") Integer batchSobjectMaxDepth) {

    // The lambda order of object type, records and depth matches the three withParam calls.
    return newExecutionBuilder(config, connection)
        .execute((service, objectType, records, maxDepth) -> service.createBulk(objectType, records, maxDepth),
                 new DozerMapper(BatchInfo.class))
        .withParam(type)
        .withParam(objects)
        .withParam(batchSobjectMaxDepth);
  }

  /**
   * Submits a query string to an existing job. The returned BatchInfo is the kind of value
   * queryResultStream takes.
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  public BatchInfo createBatchForQuery(@Config SalesforceConfiguration config, @Connection SOAPConnection connection,
                                       @DisplayName("Job info") JobInfo jobInfoBatchForQuery,
                                       @Content @DisplayName("Query") String batchQuery) {

    return newExecutionBuilder(config, connection)
        .execute((service, jobInfo, query) -> service.createBatchForQuery(jobInfo, query), new DozerMapper(BatchInfo.class))
        .withParam(jobInfoBatchForQuery)
        .withParam(batchQuery);
  }

  /**
   * Same flow as createBulk but calls updateBulk. The depth again defaults to 5.
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  public BatchInfo updateBulk(@Config SalesforceConfiguration config, @Connection SOAPConnection connection,
                              @MetadataKeyId(SObjectMetadataCategoryResolver.class) @DisplayName("sObject Type") String type,
                              @DisplayName("sObjects") @Content @TypeResolver(SObjectMetadataCategoryResolver.class) List<Map<String, Object>> objects,
                              @DisplayName("Sobject Max Depth") @Optional(defaultValue = "5") Integer batchSobjectMaxDepth) {

    return newExecutionBuilder(config, connection)
        .execute((service, objectType, records, maxDepth) -> service.updateBulk(objectType, records, maxDepth),
                 new DozerMapper(BatchInfo.class))
        .withParam(type)
        .withParam(objects)
        .withParam(batchSobjectMaxDepth);
  }

  /**
   * Like updateBulk plus externalIdFieldName. That value goes to the service second, between the
   * object type and the records, matching the lambda's parameter order.
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  public BatchInfo upsertBulk(@Config SalesforceConfiguration config, @Connection SOAPConnection connection,
                              @MetadataKeyId(SObjectMetadataCategoryResolver.class) @DisplayName("sObject Type") String type,
                              String externalIdFieldName,
                              @DisplayName("sObjects") @Content @TypeResolver(SObjectMetadataCategoryResolver.class) List<Map<String, Object>> objects,
                              @DisplayName("Sobject Max Depth") @Optional(defaultValue = "5") Integer batchSobjectMaxDepth) {

    return newExecutionBuilder(config, connection)
        .execute((service, objectType, externalId, records,
                  maxDepth) -> service.upsertBulk(objectType, externalId, records, maxDepth),
                 new DozerMapper(BatchInfo.class))
        .withParam(type)
        .withParam(externalIdFieldName)
        .withParam(objects)
        .withParam(batchSobjectMaxDepth);
  }

  /**
   * Same three inputs as createBulk, forwarded to hardDeleteBulk.
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  public BatchInfo hardDeleteBulk(@Config SalesforceConfiguration config, @Connection SOAPConnection connection,
                                  @MetadataKeyId(SObjectMetadataCategoryResolver.class) @DisplayName("sObject Type") String type,
                                  @DisplayName("sObjects") @Content @TypeResolver(SObjectMetadataCategoryResolver.class) List<Map<String, Object>> objects,
                                  @DisplayName("Sobject Max Depth") @Optional(defaultValue = "5") Integer batchSobjectMaxDepth) {

    return newExecutionBuilder(config, connection)
        .execute((service, objectType, records, maxDepth) -> service.hardDeleteBulk(objectType, records, maxDepth),
                 new DozerMapper(BatchInfo.class))
        .withParam(type)
        .withParam(objects)
        .withParam(batchSobjectMaxDepth);
  }

  /**
   * Fetches a batch's results and maps them to the connector's BatchResult. The BatchInfo to look
   * up is the message content.
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  public BatchResult batchResult(@Config SalesforceConfiguration config, @Connection SOAPConnection connection,
                                 @Content BatchInfo batchToRetrieve) {

    return newExecutionBuilder(config, connection)
        .execute((service, batch) -> service.batchResult(batch), new DozerMapper(BatchResult.class))
        .withParam(batchToRetrieve);
  }

  /**
   * Returns the result as an XML stream. execute is given no mapper here, unlike batchResult, and
   * the headers pass through prepareHeaders.
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  @MediaType("application/xml")
  public InputStream batchResultStream(@Config SalesforceConfiguration config, @Connection SOAPConnection connection,
                                       @Content(primary = true) BatchInfo batchToRetrieve,
                                       @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders) {

    return newExecutionBuilder(config, connection)
        .execute((service, batch, headers) -> service.batchResultStream(batch, headers))
        .withParam(batchToRetrieve)
        .withParam(requestHeaders, OperationUtil::prepareHeaders);
  }

  /**
   * Refreshes a batch's status. contentType is optional and is forwarded even when absent, so the
   * service may receive null for it.
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  public BatchInfo batchInfo(@Config SalesforceConfiguration config, @Connection SOAPConnection connection,
                             @Content @DisplayName("Batch info") BatchInfo batchToRetrieve,
                             @Optional @DisplayName("Content type") ContentType contentType) {

    return newExecutionBuilder(config, connection)
        .execute((service, batch, format) -> service.batchInfo(batch, format), new DozerMapper(BatchInfo.class))
        .withParam(batchToRetrieve)
        .withParam(contentType);
  }

  /**
   * Reads query results for a batch as an XML stream, with no mapper and with headers prepared as
   * in batchResultStream.
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  @MediaType("application/xml")
  public InputStream queryResultStream(@Config SalesforceConfiguration config, @Connection SOAPConnection connection,
                                       @Content(primary = true) @DisplayName("Batch info") BatchInfo batchToRetrieve,
                                       @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders) {

    return newExecutionBuilder(config, connection)
        .execute((service, batch, headers) -> service.queryResultStream(batch, headers))
        .withParam(batchToRetrieve)
        .withParam(requestHeaders, OperationUtil::prepareHeaders);
  }

  /**
   * Lists the job's batches. Here the job id is the message content, while closeJob takes it as a
   * named parameter.
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  public List<BatchInfo> batchInfoList(@Config SalesforceConfiguration config, @Connection SOAPConnection connection,
                                       @Content String jobId) {

    // IterableDozerMapper takes the place of DozerMapper here, matching the List<BatchInfo> return
    // type.
    return newExecutionBuilder(config, connection)
        .execute((service, id) -> service.batchInfoList(id), new IterableDozerMapper(BatchInfo.class))
        .withParam(jobId);
  }

}
