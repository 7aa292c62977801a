package org.mule.extension.salesforce.internal.operation;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.bulk.BatchInfo;
import org.mule.extension.salesforce.api.bulk.BatchInfoList;
import org.mule.extension.salesforce.api.bulk.BatchResult;
import org.mule.extension.salesforce.api.bulk.ContentType;
import org.mule.extension.salesforce.api.bulk.CreateJobRequest;
import org.mule.extension.salesforce.api.bulk.JobInfo;
import org.mule.extension.salesforce.api.bulk.OperationEnum;
import org.mule.extension.salesforce.api.error.BulkOperationErrorTypeProvider;
import org.mule.extension.salesforce.api.error.SalesforceErrorType;
import org.mule.extension.salesforce.internal.config.BulkConfiguration;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.datasense.BulkOperationsMetadataCategoryResolver;
import org.mule.extension.salesforce.internal.datasense.SObjectMetadataCategoryResolver;
import org.mule.extension.salesforce.internal.mapping.BeanMapper;
import org.mule.extension.salesforce.internal.mapping.factory.MapperFactory;
import org.mule.extension.salesforce.internal.operation.util.OperationUtil;
import org.mule.extension.salesforce.internal.service.BulkAPIService;
import org.mule.extension.salesforce.internal.service.dto.bulk.BatchInfoDTO;
import org.mule.extension.salesforce.internal.service.dto.bulk.BatchInfoListDTO;
import org.mule.extension.salesforce.internal.service.dto.bulk.BatchResultDTO;
import org.mule.extension.salesforce.internal.service.dto.bulk.JobInfoDTO;
import org.mule.extension.salesforce.internal.service.exception.AsyncException;
import org.mule.extension.salesforce.internal.service.exception.InvalidFieldException;
import org.mule.extension.salesforce.internal.service.exception.InvalidRequestDataException;
import org.mule.extension.salesforce.internal.service.exception.UnableToRetrieveResponseException;
import org.mule.extension.salesforce.internal.service.factory.ServiceFactory;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.metadata.OutputResolver;
import org.mule.runtime.extension.api.annotation.metadata.TypeResolver;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * Bulk Operations
 */
public class BulkOperations {

  /**
   * Each operation asks this factory for a service built from the connection passed into that
   * call.
   */
  private ServiceFactory serviceFactory = new ServiceFactory();

  /**
   * This primitive creates a new job which we can then add batches to.
   *
   * @param operation The global operation to perform for this job
   * @param type Must be one of the object types listed in SObjects.
   * @param createJobRequest Container class that contains data to create the job.
   * @return JobInfo class instance
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  public JobInfo createJob(@Config BulkConfiguration configuration,
                           @Connection SOAPConnection connection,
                           OperationEnum operation,
                           @MetadataKeyId(BulkOperationsMetadataCategoryResolver.class) String type,
                           @Optional @Content CreateJobRequest createJobRequest,
                           @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders) {
    BulkAPIService bulkService = serviceFactory.bulkService(connection);
    try {
      // createJobRequest is optional and may be null; it is forwarded unchanged together with the
      // operation, type and headers.
      JobInfoDTO createJobResult = bulkService.createJob(operation, type, createJobRequest, requestHeaders);
      // The service DTO is converted into the public api type, so callers receive JobInfo rather
      // than JobInfoDTO.
      BeanMapper beanMapper = MapperFactory.dozerMapper();
      return beanMapper.map(createJobResult, JobInfo.class);
    } catch (AsyncException e) {
      // An AsyncException carries its own error type, and that type is passed on unchanged. The
      // other branches assign a fixed type instead.
      throw new ModuleException(e.getMessage(), e.getErrorType(), e);
    } catch (InvalidFieldException e) {
      // An invalid field is reported as INVALID_REQUEST_DATA, the same type later given to
      // InvalidRequestDataException, so callers cannot tell the two apart by type alone. The
      // original exception is kept as the cause.
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_REQUEST_DATA, e);
    }
  }

  /**
   * Close an open job
   *
   * @return JobInfo
   */

  @Throws(BulkOperationErrorTypeProvider.class)
  public JobInfo closeJob(@Config BulkConfiguration configuration, @Connection SOAPConnection connection,
                          @DisplayName("Job id") String jobId) {
    // Same service lookup and error mapping as abortJob.
    BulkAPIService bulkService = serviceFactory.bulkService(connection);
    try {
      // The returned JobInfo reflects what the service reports after the close request.
      JobInfoDTO jobInfoDto = bulkService.closeJob(jobId);
      BeanMapper beanMapper = MapperFactory.dozerMapper();
      return beanMapper.map(jobInfoDto, JobInfo.class);
    } catch (AsyncException e) {
      throw new ModuleException(e.getMessage(), e.getErrorType(), e);
    } catch (UnableToRetrieveResponseException e) {
      // A response that could not be retrieved is reported as CONNECTIVITY, so flows can treat it
      // as a connection problem rather than bad input.
      throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY, e);
    } catch (InvalidFieldException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_REQUEST_DATA, e);
    }
  }

  /**
   * Abort a job.
   *
   * @return JobInfo
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  public JobInfo abortJob(@Config BulkConfiguration configuration, @Connection SOAPConnection connection,
                          @DisplayName("Job id") String jobId) {
    BulkAPIService bulkService = serviceFactory.bulkService(connection);
    try {
      // The returned JobInfo reflects what the service reports after the abort request.
      JobInfoDTO jobInfoDto = bulkService.abortJob(jobId);
      BeanMapper beanMapper = MapperFactory.dozerMapper();
      return beanMapper.map(jobInfoDto, JobInfo.class);
    } catch (AsyncException e) {
      throw new ModuleException(e.getMessage(), e.getErrorType(), e);
    } catch (UnableToRetrieveResponseException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY, e);
    } catch (InvalidFieldException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_REQUEST_DATA, e);
    }
  }

  /**
   * Get information about the job.
   *
   * @return JobInfo
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  public JobInfo jobInfo(@Config BulkConfiguration configuration, @Connection SOAPConnection connection, String jobId) {
    BulkAPIService bulkService = serviceFactory.bulkService(connection);
    try {
      // Only AsyncException and InvalidFieldException are translated here; this method has no
      // CONNECTIVITY branch.
      JobInfoDTO jobInfoResult = bulkService.jobInfo(jobId);
      BeanMapper beanMapper = MapperFactory.dozerMapper();
      return beanMapper.map(jobInfoResult, JobInfo.class);
    } catch (AsyncException e) {
      throw new ModuleException(e.getMessage(), e.getErrorType(), e);
    } catch (InvalidFieldException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_REQUEST_DATA, e);
    }
  }

  /**
   * Add a batch to an existing job
   *
   * @param jobInfo The jobInfo of this existing job.
   * @param objects The data to upload, a list of collection of column header and data row values
   * @param requestHeaders The optional headers to specify concurrency mode and other optional settings for the job
   * @return BatchInfo
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  public BatchInfo createBatch(@Config BulkConfiguration configuration, @Connection SOAPConnection connection,
                               @DisplayName("Job info") JobInfo jobInfo,
                               @Content @DisplayName("Payload") List<Map<String, Object>> objects,
                               @DisplayName("Sobject Max Depth") @Optional(defaultValue = "5") Integer batchSobjectMaxDepth,
                               @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders) {
    // Headers are prepared before the service is obtained; neither step depends on the other, so
    // their order here carries no meaning.
    final Map<String, Object> headers = OperationUtil.prepareHeaders(requestHeaders);
    BulkAPIService bulkService = serviceFactory.bulkService(connection);
    try {
      // batchSobjectMaxDepth defaults to 5 when the caller omits it and is forwarded unchanged.
      // Both InvalidRequestDataException and InvalidFieldException end up as INVALID_REQUEST_DATA.
      BatchInfoDTO batchInfoDto = bulkService.createBatch(jobInfo, objects, headers, batchSobjectMaxDepth);
      BeanMapper beanMapper = MapperFactory.dozerMapper();
      return beanMapper.map(batchInfoDto, BatchInfo.class);
    } catch (AsyncException e) {
      throw new ModuleException(e.getMessage(), e.getErrorType(), e);
    } catch (UnableToRetrieveResponseException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY, e);
    } catch (InvalidRequestDataException | InvalidFieldException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_REQUEST_DATA, e);
    }
  }

  /**
   * Add a batch as a stream.
   *
   * @param jobInfo The jobInfo of this existing job.
   * @param stream The data to upload.
   * @param requestHeaders The optional headers to specify concurrency mode and other optional settings for the job
   * @return BatchInfo
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  public BatchInfo createBatchStream(@Config BulkConfiguration configuration, @Connection SOAPConnection connection,
                                     @DisplayName("Job info") JobInfo jobInfo,
                                     @Content @DisplayName("Payload") InputStream stream,
                                     @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders) {
    // Headers are prepared the same way as in createBatch.
    final Map<String, Object> headers = OperationUtil.prepareHeaders(requestHeaders);
    BulkAPIService bulkService = serviceFactory.bulkService(connection);
    try {
      // The raw stream goes to the service as it is; unlike createBatch, no max depth is passed.
      BatchInfoDTO batchInfoDto = bulkService.createBatchStream(jobInfo, stream, headers);
      BeanMapper beanMapper = MapperFactory.dozerMapper();
      return beanMapper.map(batchInfoDto, BatchInfo.class);
    } catch (AsyncException e) {
      throw new ModuleException(e.getMessage(), e.getErrorType(), e);
    } catch (UnableToRetrieveResponseException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY, e);
    } catch (InvalidFieldException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_REQUEST_DATA, e);
    }
  }

  /**
   * Create a new batch using the sObjects collection.
   *
   * @param type The sObject type to create
   * @param objects The sObjects to process
   * @return BatchInfo class instance
   */
  @OutputResolver(output = SObjectMetadataCategoryResolver.class)
  @Throws(BulkOperationErrorTypeProvider.class)
  public BatchInfo createBulk(@Config BulkConfiguration configuration, @Connection SOAPConnection connection,
                              @MetadataKeyId @DisplayName("sObject Type") String type,
                              @DisplayName("sObjects") @Content @TypeResolver(SObjectMetadataCategoryResolver.class) List<Map<String, Object>> objects,
                              @DisplayName("Sobject Max Depth") @Optional(defaultValue = "5") Integer batchSobjectMaxDepth) {
    // Unlike createBatch, this method takes no request headers.
    BulkAPIService bulkService = serviceFactory.bulkService(connection);
    try {
      // No job info is supplied; the sObject type and the records are all the service receives,
      // along with the depth limit.
      BatchInfoDTO batchInfoDto = bulkService.createBulk(type, objects, batchSobjectMaxDepth);
      BeanMapper beanMapper = MapperFactory.dozerMapper();
      return beanMapper.map(batchInfoDto, BatchInfo.class);
    } catch (AsyncException e) {
      throw new ModuleException(e.getMessage(), e.getErrorType(), e);
    } catch (UnableToRetrieveResponseException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY, e);
    } catch (InvalidRequestDataException | InvalidFieldException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_REQUEST_DATA, e);
    }
  }

  /**
   * Create a new query batch.
   *
   * @param jobInfo The jobInfo of this existing job.
   * @param query The SOQL query statement
   * @return BatchInfo
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  public BatchInfo createBatchForQuery(@Config BulkConfiguration configuration, @Connection SOAPConnection connection,
                                       @DisplayName("Job info") JobInfo jobInfo, @Content @DisplayName("Query") String query) {
    // Same flow as createBatch, but the payload is a query string.
    BulkAPIService bulkService = serviceFactory.bulkService(connection);
    try {
      // The query text is forwarded unchanged.
      BatchInfoDTO batchInfoDto = bulkService.createBatchForQuery(jobInfo, query);
      BeanMapper beanMapper = MapperFactory.dozerMapper();
      return beanMapper.map(batchInfoDto, BatchInfo.class);
    } catch (AsyncException e) {
      throw new ModuleException(e.getMessage(), e.getErrorType(), e);
    } catch (UnableToRetrieveResponseException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY, e);
    } catch (InvalidFieldException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_REQUEST_DATA, e);
    }
  }

  /**
   * Update a collection of sObjects in batch
   *
   * @param type The sObject type to update
   * @param objects The collection of sObjects to update.
   * @return BatchInfo class instance
   */
  @OutputResolver(output = SObjectMetadataCategoryResolver.class)
  @Throws(BulkOperationErrorTypeProvider.class)
  public BatchInfo updateBulk(@Config BulkConfiguration configuration, @Connection SOAPConnection connection,
                              @MetadataKeyId @DisplayName("sObject Type") String type,
                              @DisplayName("sObjects") @Content @TypeResolver(SObjectMetadataCategoryResolver.class) List<Map<String, Object>> objects,
                              @DisplayName("Sobject Max Depth") @Optional(defaultValue = "5") Integer batchSobjectMaxDepth) {
    BulkAPIService bulkService = serviceFactory.bulkService(connection);
    try {
      // Same error mapping as createBulk; only the service call differs.
      BatchInfoDTO batchInfoDto = bulkService.updateBulk(type, objects, batchSobjectMaxDepth);
      BeanMapper beanMapper = MapperFactory.dozerMapper();
      return beanMapper.map(batchInfoDto, BatchInfo.class);
    } catch (AsyncException e) {
      throw new ModuleException(e.getMessage(), e.getErrorType(), e);
    } catch (UnableToRetrieveResponseException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY, e);
    } catch (InvalidRequestDataException | InvalidFieldException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_REQUEST_DATA, e);
    }
  }

  /**
   * Upsert a collection of sObjects in batch.
   *
   * @param type The sObject type to upsert.
   * @param externalIdFieldName The external id field name.
   * @param objects The collection of sObjects to upsert.
   * @return BatchInfo class instance
   */
  @OutputResolver(output = SObjectMetadataCategoryResolver.class)
  @Throws(BulkOperationErrorTypeProvider.class)
  public BatchInfo upsertBulk(@Config BulkConfiguration configuration, @Connection SOAPConnection connection,
                              @MetadataKeyId @DisplayName("sObject Type") String type, String externalIdFieldName,
                              @DisplayName("sObjects") @Content @TypeResolver(SObjectMetadataCategoryResolver.class) List<Map<String, Object>> objects,
                              @DisplayName("Sobject Max Depth") @Optional(defaultValue = "5") Integer batchSobjectMaxDepth) {
    BulkAPIService bulkService = serviceFactory.bulkService(connection);
    try {
      // externalIdFieldName is forwarded unchanged together with the type; it is a plain parameter
      // with no metadata resolver.
      BatchInfoDTO batchInfoDto = bulkService.upsertBulk(type, externalIdFieldName, objects, batchSobjectMaxDepth);
      BeanMapper beanMapper = MapperFactory.dozerMapper();
      return beanMapper.map(batchInfoDto, BatchInfo.class);
    } catch (AsyncException e) {
      throw new ModuleException(e.getMessage(), e.getErrorType(), e);
    } catch (UnableToRetrieveResponseException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY, e);
    } catch (InvalidRequestDataException | InvalidFieldException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_REQUEST_DATA, e);
    }
  }

  /**
   * Delete a collection of sObjects in batch, these records are not available in the Recycle Bin.
   *
   * @param type The sObject type to delete
   * @param objects The collection of sObjects to delete
   * @return BatchInfo class instance
   */
  @OutputResolver(output = SObjectMetadataCategoryResolver.class)
  @Throws(BulkOperationErrorTypeProvider.class)
  public BatchInfo hardDeleteBulk(@Config BulkConfiguration configuration, @Connection SOAPConnection connection,
                                  @MetadataKeyId @DisplayName("sObject Type") String type,
                                  @DisplayName("sObjects") @Content @TypeResolver(SObjectMetadataCategoryResolver.class) List<Map<String, Object>> objects,
                                  @DisplayName("Sobject Max Depth") @Optional(defaultValue = "5") Integer batchSobjectMaxDepth) {
    BulkAPIService bulkService = serviceFactory.bulkService(connection);
    try {
      // Same flow as updateBulk; only the service call differs.
      BatchInfoDTO batchInfoDto = bulkService.hardDeleteBulk(type, objects, batchSobjectMaxDepth);
      BeanMapper beanMapper = MapperFactory.dozerMapper();
      return beanMapper.map(batchInfoDto, BatchInfo.class);
    } catch (AsyncException e) {
      throw new ModuleException(e.getMessage(), e.getErrorType(), e);
    } catch (UnableToRetrieveResponseException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY, e);
    } catch (InvalidRequestDataException | InvalidFieldException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_REQUEST_DATA, e);
    }
  }

  /**
   * Get a batch result.
   *
   * @param batchToRetrieve The batch to get the results from.
   * @return A BatchResult with data for extracting results.
   */
  @OutputResolver(output = SObjectMetadataCategoryResolver.class)
  @Throws(BulkOperationErrorTypeProvider.class)
  public BatchResult batchResult(@Config BulkConfiguration configuration, @Connection SOAPConnection connection,
                                 @Content BatchInfo batchToRetrieve) {
    BulkAPIService bulkService = serviceFactory.bulkService(connection);
    try {
      // This variant returns a mapped BatchResult and, unlike batchResultStream, reports a missing
      // response as CONNECTIVITY.
      BatchResultDTO batchResultDTO = bulkService.batchResult(batchToRetrieve);
      BeanMapper beanMapper = MapperFactory.dozerMapper();
      return beanMapper.map(batchResultDTO, BatchResult.class);
    } catch (AsyncException e) {
      throw new ModuleException(e.getMessage(), e.getErrorType(), e);
    } catch (UnableToRetrieveResponseException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY, e);
    } catch (InvalidFieldException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_REQUEST_DATA, e);
    }
  }

  /**
   * Get a batch result as stream
   *
   * @param batchToRetrieve The batch to get the results from.
   * @param requestHeaders Adds a one or more headers to a bulk API job.
   * @return The request InputStream for extracting the results.
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  public InputStream batchResultStream(@Config BulkConfiguration configuration, @Connection SOAPConnection connection,
                                       @Content BatchInfo batchToRetrieve,
                                       @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders) {
    BulkAPIService bulkService = serviceFactory.bulkService(connection);
    // Headers are built outside the try block, so anything thrown while preparing them reaches the
    // caller as it is, not as a ModuleException. This is true of every operation that calls
    // prepareHeaders.
    Map<String, Object> headers = OperationUtil.prepareHeaders(requestHeaders);
    try {
      // The service's stream is returned directly, with no DTO mapping. Only AsyncException and
      // InvalidFieldException are translated here; unlike queryResultStream, there is no
      // CONNECTIVITY branch.
      return bulkService.batchResultStream(batchToRetrieve, headers);
    } catch (AsyncException e) {
      throw new ModuleException(e.getMessage(), e.getErrorType(), e);
    } catch (InvalidFieldException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_REQUEST_DATA, e);
    }
  }

  /**
   * Get information about a particular batch.
   *
   * @param batchToRetrieve The batch information from the batch you want information about
   * @param contentType Determines whether CONTENT_TYPE to return JSON or XML data in the response
   * @return BatchInfo class instance
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  public BatchInfo batchInfo(@Config BulkConfiguration configuration, @Connection SOAPConnection connection,
                             @Content @DisplayName("Batch info") BatchInfo batchToRetrieve,
                             @Optional @DisplayName("Content type") ContentType contentType) {
    // contentType is optional, so it may be null when it reaches the service.
    BulkAPIService bulkService = serviceFactory.bulkService(connection);
    try {
      // contentType is passed through as given; no default is chosen here.
      BatchInfoDTO batchInfoDto = bulkService.batchInfo(batchToRetrieve, contentType);
      // Same conversion as the two-step form used elsewhere, written inline.
      return MapperFactory.dozerMapper().map(batchInfoDto, BatchInfo.class);
    } catch (AsyncException e) {
      throw new ModuleException(e.getMessage(), e.getErrorType(), e);
    } catch (UnableToRetrieveResponseException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY, e);
    } catch (InvalidFieldException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_REQUEST_DATA, e);
    }
  }

  /**
   * Get a batch results for a query as stream.
   *
   * @param batchToRetrieve The batch information from the batch you want information about
   * @param requestHeaders Adds a one or more headers to a bulk API job.
   * @return The request InputStream for extracting the results.
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  public InputStream queryResultStream(@Config BulkConfiguration configuration, @Connection SOAPConnection connection,
                                       @Content @DisplayName("Batch info")  BatchInfo batchToRetrieve,
                                       @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders) {
    // Headers are prepared outside the try block, as in batchResultStream.
    final Map<String, Object> headers = OperationUtil.prepareHeaders(requestHeaders);
    BulkAPIService bulkService = serviceFactory.bulkService(connection);
    try {
      // The stream is returned unmapped, but unlike batchResultStream this method also reports a
      // missing response as CONNECTIVITY.
      return bulkService.queryResultStream(batchToRetrieve, headers);
    } catch (AsyncException e) {
      throw new ModuleException(e.getMessage(), e.getErrorType(), e);
    } catch (UnableToRetrieveResponseException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY, e);
    } catch (InvalidFieldException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_REQUEST_DATA, e);
    }
  }

  /**
   * Get a list of all known batches for a job.
   *
   * @param jobId The job to get batch info about
   * @return BatchInfoList class instance
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  public BatchInfoList batchInfoList(@Config BulkConfiguration configuration, @Connection SOAPConnection connection,
                                     @Content String jobId) {
    // jobId arrives as the payload here, while closeJob and abortJob take it as a named parameter.
    BulkAPIService bulkService = serviceFactory.bulkService(connection);
    try {
      // The list DTO is mapped as a whole into BatchInfoList.
      BatchInfoListDTO batchInfoDto = bulkService.batchInfoList(jobId);
      BeanMapper beanMapper = MapperFactory.dozerMapper();
      return beanMapper.map(batchInfoDto, BatchInfoList.class);
    } catch (AsyncException e) {
      throw new ModuleException(e.getMessage(), e.getErrorType(), e);
    } catch (UnableToRetrieveResponseException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY, e);
    } catch (InvalidFieldException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_REQUEST_DATA, e);
    }
  }

}
