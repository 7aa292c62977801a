/*
 * Runs Salesforce Bulk API job and batch operations for the connector over one async
 * BulkConnection, and maps each SDK response to the connector's DTO types through the BeanMapper.
 * Each public method follows the same path: check its inputs, push request headers onto the
 * connection where the method takes them, make one or two bulk calls, then map the result. Each
 * AsyncApiException is rethrown as an AsyncException whose error type comes from the exception
 * code, and most methods turn a null SDK response into UnableToRetrieveResponseException. Batch
 * creation from maps picks a serializer by the job's content type: CSV and JSON are written to a
 * stream, and any other type goes through a BatchRequest of SObjects. The insert, update, upsert
 * and hard delete helpers create a job and submit one batch to it in a single call.
 */
package org.mule.extension.salesforce.internal.service.soap;

import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.mule.extension.salesforce.internal.service.exception.resolver.AsyncExceptionResolver.resolveAsyncErrorType;
import static org.mule.extension.salesforce.internal.service.soap.SalesforceUtils.addHeadersToBulkConnection;
import static org.mule.extension.salesforce.internal.service.soap.SalesforceUtils.toAsyncSObjectList;

import com.google.common.base.Charsets;
import com.sforce.async.AsyncApiException;
import com.sforce.async.BatchInfoList;
import com.sforce.async.BatchRequest;
import com.sforce.async.BatchResult;
import com.sforce.async.BulkConnection;
import com.sforce.async.ContentType;
import com.sforce.async.JobInfo;
import com.sforce.async.QueryResultList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.EmptyStackException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.bulk.BatchInfo;
import org.mule.extension.salesforce.api.bulk.CreateJobRequest;
import org.mule.extension.salesforce.api.bulk.OperationEnum;
import org.mule.extension.salesforce.internal.mapping.BeanMapper;
import org.mule.extension.salesforce.internal.service.BulkAPIService;
import org.mule.extension.salesforce.internal.service.dto.bulk.BatchInfoDTO;
import org.mule.extension.salesforce.internal.service.dto.bulk.BatchInfoListDTO;
import org.mule.extension.salesforce.internal.service.dto.bulk.BatchResultDTO;
import org.mule.extension.salesforce.internal.service.dto.bulk.JobInfoDTO;
import org.mule.extension.salesforce.internal.service.exception.AsyncException;
import org.mule.extension.salesforce.internal.service.exception.InvalidFieldException;
import org.mule.extension.salesforce.internal.service.exception.InvalidRequestDataException;
import org.mule.extension.salesforce.internal.service.exception.UnableToRetrieveResponseException;
import org.mule.modules.salesforce.lazystream.impl.LazyQueryResultInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service layer for salesforce bulk operations.
 */

public class SOAPBulkAPIService implements BulkAPIService {

  private static final Logger logger = LoggerFactory.getLogger(SOAPBulkAPIService.class);

  /**
   * The single connection every method uses; several methods add request headers to it before
   * making their call.
   */
  private BulkConnection bulkConnection;
  /**
   * Converts in both directions: connector API objects to SDK objects before a call, and SDK
   * responses to DTOs after it.
   */
  private BeanMapper beanMapper;

  /**
   * Neither argument is checked here, so a null one only fails when a method first uses it.
   */
  public SOAPBulkAPIService(BulkConnection bulkConnection, BeanMapper beanMapper) {
    this.bulkConnection = bulkConnection;
    this.beanMapper = beanMapper;
  }

  /**
   * Builds the SDK JobInfo from the operation, sObject type and request options, then creates the
   * job and maps the created job back. requestHeaders must be non-null, because getHeaders() is
   * called on it without a check.
   */
  @Override
  public JobInfoDTO createJob(OperationEnum operation, String type, CreateJobRequest createJobRequest,
      RequestHeaders requestHeaders) {

    final JobInfo jobInfo = BulkApiUtil.createJobInfo(operation, type, createJobRequest);
    SalesforceUtils.addHeadersToBulkConnection(bulkConnection, requestHeaders.getHeaders());

    JobInfo createJobResult;
    try {
      createJobResult = bulkConnection.createJob(jobInfo);
    } catch (AsyncApiException e) {
      throw new AsyncException("Exception when creating job", e, resolveAsyncErrorType(e.getExceptionCode()));
    }

    return beanMapper.map(createJobResult, JobInfoDTO.class);
  }

  /**
   * Closing a job tells Salesforce no more batches will be added to it. A blank id is rejected
   * before any remote call is made, and a null response is reported as
   * UnableToRetrieveResponseException.
   */
  @Override
  public JobInfoDTO closeJob(String jobId) {
    checkJobIdPreconditions(jobId);
    JobInfo jobInfo = null;
    try {
      jobInfo = bulkConnection.closeJob(jobId);
    } catch (AsyncApiException e) {
      throw new AsyncException("Something went wrong while closing the job - bulk api", e,
          resolveAsyncErrorType(e.getExceptionCode()));
    }
    if (jobInfo != null) {
      return beanMapper.map(jobInfo, JobInfoDTO.class);
    }
    throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
  }

  /**
   * Same flow as closeJob, but the job is aborted instead of closed.
   */
  @Override
  public JobInfoDTO abortJob(String jobId) {
    checkJobIdPreconditions(jobId);
    JobInfo jobInfo = null;
    try {
      jobInfo = bulkConnection.abortJob(jobId);
    } catch (AsyncApiException e) {
      throw new AsyncException("Something went wrong while ABORTING the job - bulk api", e,
          resolveAsyncErrorType(e.getExceptionCode()));
    }
    if (jobInfo != null) {
      return beanMapper.map(jobInfo, JobInfoDTO.class);
    }
    throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
  }

  /**
   * Reads the job's current state with getJobStatus and passes the result straight to the mapper.
   */
  @Override
  public JobInfoDTO jobInfo(String jobId) {
    checkJobIdPreconditions(jobId);
    JobInfo jobInfoResult;
    try {
      jobInfoResult = bulkConnection.getJobStatus(jobId);
    } catch (AsyncApiException e) {
      throw new AsyncException("Exception when creating job", e, resolveAsyncErrorType(e.getExceptionCode()));
    }

    return beanMapper.map(jobInfoResult, JobInfoDTO.class);
  }

  /**
   * Only null is rejected; an empty map passes and adds no headers.
   */
  private void checkRequestHeadersPreconditions(Map<String, Object> requestHeaders) {
    Objects.requireNonNull(requestHeaders, "Request headers cannot be null.");
  }

  /**
   * isBlank treats null, an empty string and a whitespace-only value such as "   " as missing, so
   * all three raise InvalidFieldException.
   */
  private void checkJobIdPreconditions(String jobId) {
    if (isBlank(jobId)) {
      throw new InvalidFieldException("Job's id for which you are trying to obtains batches can not be null or empty.");
    }
  }

  /**
   * Same blank rule as the job id check, applied to batch ids.
   */
  private void checkBatchIdPreconditions(String batchId) {
    if (isBlank(batchId)) {
      throw new InvalidFieldException("Batch Id can not be null or empty.");
    }
  }

  /**
   * Checks the connector-side JobInfo, the type before it is mapped to the SDK JobInfo.
   */
  private void checkJobInfoPreconditions(org.mule.extension.salesforce.api.bulk.JobInfo jobInfo) {
    if (jobInfo == null) {
      throw new InvalidFieldException("Job Info can not be null.");
    }
  }

  /**
   * Runs before the id checks in the batch methods, so that getId() and getJobId() are never
   * called on null.
   */
  private void checkBatchInfoPreconditions(BatchInfo batchInfo) {
    if (batchInfo == null) {
      throw new InvalidFieldException("Batch Info can not be null.");
    }
  }

  /**
   * The order matters: both checks run before the headers are applied, so invalid input leaves the
   * connection untouched. The API JobInfo is mapped to the SDK type because its content type
   * decides how executeBatchRequest serializes the objects. An IOException raised while
   * serializing is reported as invalid request data, not as an API failure.
   */
  @Override
  public BatchInfoDTO createBatch(org.mule.extension.salesforce.api.bulk.JobInfo jobInfo,
      List<Map<String, Object>> objects, Map<String, Object> requestHeaders, Integer batchSobjectMaxDepth) {

    checkRequestHeadersPreconditions(requestHeaders);
    checkJobInfoPreconditions(jobInfo);

    SalesforceUtils.addHeadersToBulkConnection(bulkConnection, requestHeaders);
    com.sforce.async.BatchInfo batchInfo = null;
    JobInfo jobInfoSF = beanMapper.map(jobInfo, JobInfo.class);
    try {
      batchInfo = executeBatchRequest(jobInfoSF, objects, batchSobjectMaxDepth);
    } catch (AsyncApiException e) {
      throw new AsyncException("Something went wrong while create batch - bulk api", e,
          resolveAsyncErrorType(e.getExceptionCode()));
    } catch (IOException e) {
      throw new InvalidRequestDataException("Invalid input data has been sent to salesforce.", e);
    }

    if (batchInfo != null) {
      return beanMapper.map(batchInfo, BatchInfoDTO.class);
    }
    throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
  }

  /**
   * Sends the caller's stream as the batch body without reading or wrapping it.
   */
  @Override
  public BatchInfoDTO createBatchStream(org.mule.extension.salesforce.api.bulk.JobInfo jobInfo, InputStream stream,
      Map<String, Object> requestHeaders) {
    checkRequestHeadersPreconditions(requestHeaders);
    checkJobInfoPreconditions(jobInfo);
    SalesforceUtils.addHeadersToBulkConnection(bulkConnection, requestHeaders);
    com.sforce.async.BatchInfo batchInfo = null;
    JobInfo jobInfoSF = beanMapper.map(jobInfo, JobInfo.class);

    try {
      // Only ZIP_XML and ZIP_CSV use the zip upload. Every other content type, null included, goes
      // through createBatchFromStream. For example, a CSV job takes the plain stream path, while a
      // ZIP_CSV job takes the zip path.
      if (ContentType.ZIP_XML.equals(jobInfoSF.getContentType())
          || ContentType.ZIP_CSV.equals(jobInfoSF.getContentType())) {
        batchInfo = bulkConnection.createBatchFromZipStream(jobInfoSF, stream);
      } else {
        batchInfo = bulkConnection.createBatchFromStream(jobInfoSF, stream);
      }
    } catch (AsyncApiException e) {
      throw new AsyncException("Something went wrong while create batch - bulk api", e,
          resolveAsyncErrorType(e.getExceptionCode()));
    }

    if (batchInfo != null) {
      return beanMapper.map(batchInfo, BatchInfoDTO.class);
    }
    throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
  }

  @Override
  public BatchInfoDTO createBulk(String sObjectsType, List<Map<String, Object>> objects, Integer batchSobjectMaxDepth)
      throws AsyncException, UnableToRetrieveResponseException, InvalidRequestDataException {
    // Insert needs no external id field, so null is passed for it.
    return createBatchAndCompleteRequest(sObjectsType, objects, OperationEnum.insert, null, batchSobjectMaxDepth);
  }

  @Override
  public BatchInfoDTO updateBulk(String sObjectsType, List<Map<String, Object>> objects, Integer batchSobjectMaxDepth)
      throws AsyncException, UnableToRetrieveResponseException, InvalidRequestDataException {
    return createBatchAndCompleteRequest(sObjectsType, objects, OperationEnum.update, null, batchSobjectMaxDepth);
  }

  @Override
  public BatchInfoDTO upsertBulk(String sObjectsType, String externalIdFieldName, List<Map<String, Object>> objects,
      Integer batchSobjectMaxDepth)
      throws AsyncException, UnableToRetrieveResponseException, InvalidRequestDataException {
    // Upsert is the only one of these helpers that passes an external id field name to the new
    // job.
    return createBatchAndCompleteRequest(sObjectsType, objects, OperationEnum.upsert, externalIdFieldName,
                                         batchSobjectMaxDepth);
  }

  @Override
  public BatchInfoDTO hardDeleteBulk(String sObjectsType, List<Map<String, Object>> objects, Integer batchSobjectMaxDepth)
      throws AsyncException, UnableToRetrieveResponseException, InvalidRequestDataException {
    // Same one-shot flow as createBulk, using the hardDelete operation.
    return createBatchAndCompleteRequest(sObjectsType, objects, OperationEnum.hardDelete, null, batchSobjectMaxDepth);
  }

  /**
   * Creates a new job for the operation and sObject type, then submits a single batch of the
   * objects to it. The job's content type comes from BulkApiUtil.createJobInfo, and that decides
   * which serializer executeBatchRequest uses. No request headers are applied here, and the new
   * job is not closed here.
   */
  private BatchInfoDTO createBatchAndCompleteRequest(String sObjectsType, List<Map<String, Object>> objects,
      OperationEnum operationType, String externalIdFieldName, Integer batchSobjectMaxDepth) {
    //create a new job
    com.sforce.async.BatchInfo result;
    try {
      // Job creation sits inside the same try as the batch call, so a failure in either step
      // surfaces as the same AsyncException.
      JobInfo jobInfo = bulkConnection
          .createJob(BulkApiUtil.createJobInfo(operationType, sObjectsType, externalIdFieldName, null, null));
      result = executeBatchRequest(jobInfo, objects, batchSobjectMaxDepth);
    } catch (AsyncApiException e) {
      throw new AsyncException("Something went wrong while executing batch request - bulk api", e,
          resolveAsyncErrorType(e.getExceptionCode()));
    } catch (IOException e) {
      throw new InvalidRequestDataException("Invalid input data has been sent to salesforce.", e);
    }

    //get and map the response from salesforce
    if (result != null) {
      return beanMapper.map(result, BatchInfoDTO.class);
    }

    throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
  }

  /**
   * batchSobjectMaxDepth only matters on the general path; the CSV and JSON paths ignore it. For
   * example, an XML job, or a job with no content type, reaches the general path and needs a
   * non-null depth.
   */
  private com.sforce.async.BatchInfo executeBatchRequest(JobInfo jobInfo, List<Map<String, Object>> objects,
      Integer batchSobjectMaxDepth) throws AsyncApiException, IOException {
    com.sforce.async.BatchInfo result;
    // CSV and JSON jobs get their own paths; any other content type uses the general batch request.
    if (jobInfo.getContentType() != null && jobInfo.getContentType().equals(ContentType.CSV)) {
      // special path for CSV request.
      result = createAndExecuteCSVBatchRequest(bulkConnection, jobInfo, objects);
    } else if (jobInfo.getContentType() != null && jobInfo.getContentType().equals(ContentType.JSON)) {
      // special path for JSON request too.
      result = createAndExecuteJSONBatchRequest(bulkConnection, jobInfo, objects);
    } else {
      // common behaviour for every other type.
      result = createAndExecuteGeneralBatchRequest(bulkConnection, jobInfo, objects, batchSobjectMaxDepth);
    }
    // May be null if the SDK returned no batch info; callers turn that into
    // UnableToRetrieveResponseException.
    return result;
  }

  /* Executes and completes a CSV request, given an input list of key-value pairs */
  private static com.sforce.async.BatchInfo createAndExecuteCSVBatchRequest(BulkConnection connection,
      @NotNull final JobInfo jobInfo, @NotNull final List<Map<String, Object>> objects)
      throws AsyncApiException, UnsupportedEncodingException {

    // Writes the list of maps out as a CSV body. An encoding failure is an IOException, which
    // createBatch and createBatchAndCompleteRequest report as InvalidRequestDataException.
    InputStream input = BulkApiUtil.createCsvFromMap(objects);
    return connection.createBatchFromStream(jobInfo, input);
  }

  /* Executes and completes a JSON request, given an input list of key-value pairs. */
  private static com.sforce.async.BatchInfo createAndExecuteJSONBatchRequest(BulkConnection connection,
      @NotNull final JobInfo jobInfo, @NotNull final List<Map<String, Object>> objects)
      throws AsyncApiException, IOException {

    // Same as the CSV path, but the maps are written out as a JSON body.
    InputStream input = BulkApiUtil.createJsonFromMap(objects);
    return connection.createBatchFromStream(jobInfo, input);
  }

  /* Executes and completes a general request (not CSV / JSON), given an input list of key-value pairs. */
  private static com.sforce.async.BatchInfo createAndExecuteGeneralBatchRequest(BulkConnection connection,
      @NotNull final JobInfo jobInfo, @NotNull final List<Map<String, Object>> objects, Integer batchSobjectMaxDepth)
      throws AsyncApiException, InvalidRequestDataException {

    // Checked before any batch request is opened. InvalidRequestDataException is not caught by the
    // callers' catch blocks, so it reaches the caller unchanged.
    if (batchSobjectMaxDepth == null) {
      throw new InvalidRequestDataException("Sobject Max Depth cannot be null for a general batch request.",
          new EmptyStackException());
    }
    // Opens the batch request on the job, adds the maps converted to async SObjects (nested values
    // limited by the depth), and completeRequest sends it and returns the resulting BatchInfo.
    BatchRequest batchRequest = connection.createBatch(jobInfo);
    batchRequest.addSObjects(toAsyncSObjectList(objects, batchSobjectMaxDepth));
    return batchRequest.completeRequest();
  }

  /**
   * Sends the query text as the body of a batch on an existing job. Unlike createBatch, this
   * method applies no request headers and does not check the query, so a null query fails at
   * getBytes.
   */
  @Override
  public BatchInfoDTO createBatchForQuery(org.mule.extension.salesforce.api.bulk.JobInfo jobInfo, String query) {

    checkJobInfoPreconditions(jobInfo);

    com.sforce.async.BatchInfo batchForQuery = null;
    JobInfo jobInfoSF = beanMapper.map(jobInfo, JobInfo.class);
    try {
      // The query is encoded as UTF-8, so the bytes sent do not depend on the platform's default
      // charset.
      final byte[] bytes = query.getBytes(Charsets.UTF_8);
      final InputStream queryStream = new ByteArrayInputStream(bytes);
      batchForQuery = bulkConnection.createBatchFromStream(jobInfoSF, queryStream);
    } catch (AsyncApiException e) {
      throw new AsyncException("Something went wrong while create batch - bulk api", e,
          resolveAsyncErrorType(e.getExceptionCode()));
    }

    if (batchForQuery != null) {
      return beanMapper.map(batchForQuery, BatchInfoDTO.class);
    }
    throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
  }

  /**
   * Returns the per-record results of one batch. All three checks run before the call, so a
   * missing batch, batch id or job id never reaches Salesforce.
   */
  @Override
  public BatchResultDTO batchResult(BatchInfo batchToRetrieve) throws AsyncException, UnableToRetrieveResponseException {

    checkBatchInfoPreconditions(batchToRetrieve);
    checkBatchIdPreconditions(batchToRetrieve.getId());
    checkJobIdPreconditions(batchToRetrieve.getJobId());

    BatchResult batchResult;
    try {
      batchResult = bulkConnection.getBatchResult(batchToRetrieve.getJobId(), batchToRetrieve.getId());
    } catch (AsyncApiException e) {
      throw new AsyncException("Something went wrong while fetching batch result - bulk api", e,
          resolveAsyncErrorType(e.getExceptionCode()));
    }

    if (batchResult != null) {
      return beanMapper.map(batchResult, BatchResultDTO.class);
    }
    throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
  }

  /**
   * Returns the SDK's raw result stream without reading it. Headers are applied without the null
   * check that createBatch performs.
   */
  @Override
  public InputStream batchResultStream(BatchInfo batchToRetrieve, Map<String, Object> headers) throws AsyncException {

    checkBatchInfoPreconditions(batchToRetrieve);
    checkBatchIdPreconditions(batchToRetrieve.getId());
    checkJobIdPreconditions(batchToRetrieve.getJobId());

    addHeadersToBulkConnection(bulkConnection, headers);

    try {
      return bulkConnection.getBatchResultStream(batchToRetrieve.getJobId(), batchToRetrieve.getId());
    } catch (AsyncApiException e) {
      throw new AsyncException("Something went wrong while fetching batch result - bulk api", e,
          resolveAsyncErrorType(e.getExceptionCode()));
    }
  }

  /**
   * Fetches the current state of one batch, read in the given content type.
   */
  @Override
  public BatchInfoDTO batchInfo(BatchInfo batchInfo, org.mule.extension.salesforce.api.bulk.ContentType contentType) {

    checkBatchInfoPreconditions(batchInfo);
    checkBatchIdPreconditions(batchInfo.getId());
    checkJobIdPreconditions(batchInfo.getJobId());

    // With no content type given, the batch info is read as XML.
    org.mule.extension.salesforce.api.bulk.ContentType usedContentType =
        contentType != null ? contentType : org.mule.extension.salesforce.api.bulk.ContentType.XML;

    com.sforce.async.BatchInfo batchInfoSfResp = null;
    try {
      // The API enum is converted to the SDK enum by constant name, so each API constant needs an
      // SDK constant of the same name, or valueOf throws IllegalArgumentException. For example,
      // JSON maps to ContentType.JSON.
      batchInfoSfResp =
          bulkConnection.getBatchInfo(batchInfo.getJobId(), batchInfo.getId(), ContentType.valueOf(usedContentType.name()));
    } catch (AsyncApiException e) {
      throw new AsyncException("Something went wrong while querying batch info - bulk api", e,
          resolveAsyncErrorType(e.getExceptionCode()));
    }

    if (batchInfoSfResp != null) {
      return beanMapper.map(batchInfoSfResp, BatchInfoDTO.class);
    }
    throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
  }

  /**
   * Returns all result pages of a query batch as one stream. A null result list throws, while a
   * list with no pages returns null.
   */
  @Override
  public InputStream queryResultStream(BatchInfo batchInfo, Map<String, Object> requestHeaders)
      throws AsyncException {
    // Only the batch object itself is null-checked here; its ids go to the call as they are.
    checkBatchInfoPreconditions(batchInfo);
    checkRequestHeadersPreconditions(requestHeaders);
    SalesforceUtils.addHeadersToBulkConnection(bulkConnection, requestHeaders);

    QueryResultList queryResultList = null;
    try {
      queryResultList = bulkConnection.getQueryResultList(batchInfo.getJobId(), batchInfo.getId());
    } catch (AsyncApiException e) {
      throw new AsyncException("Something went wrong while create batch - bulk api", e,
          resolveAsyncErrorType(e.getExceptionCode()));
    }

    if (queryResultList != null) {
      // Each entry is a result id that names one page of query results for this batch.
      String[] jobResultIds = queryResultList.getResult();
      logger.debug(String.format("SF queryResultStream for JobId[%s] BatchId[%s] - Pages[%s]", batchInfo.getJobId(),
          batchInfo.getId(), jobResultIds.length));
      // With zero result ids the method returns null, not an empty stream, so callers have to
      // handle null.
      if (jobResultIds.length > 0) {
        // Each result page is opened lazily and all pages are chained into one stream.
        List<InputStream> inputStreams = new LinkedList<>();
        // One stream per result id, kept in the order Salesforce listed them.
        for (String jobResultId : jobResultIds) {
          inputStreams.add(new LazyQueryResultInputStream(bulkConnection, batchInfo.getJobId(),
              batchInfo.getId(), jobResultId));
        }
        // SequenceInputStream reads each page to its end before moving on to the next. For
        // example, three result ids are read as page one, then two, then three.
        return new SequenceInputStream(Collections.enumeration(inputStreams));
      }
      return null;
    }
    throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
  }

  /**
   * Lists every batch of a job. The job id is included in the error message so a failure can be
   * traced to its job.
   */
  @Override
  public BatchInfoListDTO batchInfoList(String jobId) throws AsyncException, UnableToRetrieveResponseException {
    checkJobIdPreconditions(jobId);
    BatchInfoList batchInfoList;
    try {
      batchInfoList = bulkConnection.getBatchInfoList(jobId);
    } catch (AsyncApiException e) {
      throw new AsyncException("Something went wrong while querying batch info for job id: " + jobId, e,
          resolveAsyncErrorType(e.getExceptionCode()));
    }

    if (batchInfoList != null) {
      return beanMapper.map(batchInfoList, BatchInfoListDTO.class);
    }
    throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
  }
}
