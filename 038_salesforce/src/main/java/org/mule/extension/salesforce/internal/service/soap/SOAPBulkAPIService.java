/*
 * Exposes the Salesforce Bulk API through a shared BulkConnection: each public method checks its
 * ids and inputs, applies any request headers to the connection, makes one Bulk API call and maps
 * the result to a DTO with the BeanMapper. Every AsyncApiException first goes through
 * handleAsyncApiException, which turns connection failures into UnableToSendRequestException. Any
 * other AsyncApiException is wrapped in an AsyncException whose error type is resolved from the
 * exception code, and a null result becomes UnableToRetrieveResponseException. Batch creation
 * picks a CSV, JSON or SObject request from the job's content type, and query results are joined
 * into one lazily read stream.
 */
package org.mule.extension.salesforce.internal.service.soap;

import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.mule.extension.salesforce.api.bulk.OperationEnum.hardDelete;
import static org.mule.extension.salesforce.api.bulk.OperationEnum.insert;
import static org.mule.extension.salesforce.api.bulk.OperationEnum.update;
import static org.mule.extension.salesforce.api.bulk.OperationEnum.upsert;
import static org.mule.extension.salesforce.internal.service.exception.resolver.AsyncExceptionResolver.resolveAsyncErrorType;
import static org.mule.extension.salesforce.internal.service.util.BulkApiUtil.createCsvFromMap;
import static org.mule.extension.salesforce.internal.service.util.BulkApiUtil.createJobInfo;
import static org.mule.extension.salesforce.internal.service.util.BulkApiUtil.createJsonFromMap;
import static org.mule.extension.salesforce.internal.service.util.SalesforceUtils.addHeadersToBulkConnection;
import static org.mule.extension.salesforce.internal.service.util.SalesforceUtils.toAsyncSObjectList;

import com.google.common.base.Charsets;
import com.sforce.async.AsyncApiException;
import com.sforce.async.BatchInfoList;
import com.sforce.async.BatchRequest;
import com.sforce.async.BatchResult;
import com.sforce.async.BulkConnection;
import com.sforce.async.ContentType;
import com.sforce.async.JobInfo;
import com.sforce.async.QueryResultList;
import com.sforce.ws.ConnectionException;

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
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.bulk.BatchInfo;
import org.mule.extension.salesforce.api.bulk.CreateJobRequest;
import org.mule.extension.salesforce.api.bulk.OperationEnum;
import org.mule.extension.salesforce.internal.mapping.BeanMapper;
import org.mule.extension.salesforce.internal.service.BulkAPIService;
import org.mule.extension.salesforce.internal.service.dto.bulk.BatchInfoDTO;
import org.mule.extension.salesforce.internal.service.dto.bulk.BatchResultDTO;
import org.mule.extension.salesforce.internal.service.dto.bulk.JobInfoDTO;
import org.mule.extension.salesforce.internal.service.exception.AsyncException;
import org.mule.extension.salesforce.internal.service.exception.InvalidFieldException;
import org.mule.extension.salesforce.internal.service.exception.InvalidRequestDataException;
import org.mule.extension.salesforce.internal.service.exception.UnableToRetrieveResponseException;
import org.mule.extension.salesforce.internal.service.exception.UnableToSendRequestException;
import org.mule.extension.salesforce.internal.service.lazystream.impl.LazyQueryResultInputStream;
import org.mule.extension.salesforce.internal.service.util.BulkApiUtil;
import org.mule.extension.salesforce.internal.service.util.SalesforceUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-call state beyond the connection and mapper, so every operation depends on whatever
 * headers and session the connection carries at the time of the call.
 */
public class SOAPBulkAPIService implements BulkAPIService {

  private final static Logger logger = LoggerFactory.getLogger(SOAPBulkAPIService.class);

  /**
   * Shared by every operation, including the lazy query result streams, which keep using it after
   * queryResultStream has returned.
   */
  private BulkConnection bulkConnection;
  /**
   * Converts in both directions: API-level JobInfo into the SDK JobInfo before a call, and SDK
   * results into DTOs after it.
   */
  private BeanMapper beanMapper;

  public SOAPBulkAPIService(BulkConnection bulkConnection, BeanMapper beanMapper) {
    this.bulkConnection = bulkConnection;
    this.beanMapper = beanMapper;
  }

  @Override
  public JobInfoDTO createJob(OperationEnum operation, String type, CreateJobRequest createJobRequest,
                              RequestHeaders requestHeaders) {
    // The headers are applied before createJob so that the job creation request is sent with them.
    JobInfo jobInfo = BulkApiUtil.createJobInfo(operation, type, createJobRequest);
    SalesforceUtils.addHeadersToBulkConnection(bulkConnection, requestHeaders.getHeaders());

    JobInfo createJobResult;
    try {
      createJobResult = bulkConnection.createJob(jobInfo);
    } catch (AsyncApiException e) {
      // Must run before the AsyncException is built: when the cause is a ConnectionException it
      // throws UnableToSendRequestException itself, and the next line is never reached.
      handleAsyncApiException(e);
      throw new AsyncException("Exception when creating job", e, resolveAsyncErrorType(e.getExceptionCode()));
    }

    return beanMapper.map(createJobResult, JobInfoDTO.class);
  }

  @Override
  public JobInfoDTO closeJob(String jobId) {
    // A blank id is rejected here, before any request is sent to Salesforce.
    checkJobIdPreconditions(jobId);

    JobInfo jobInfo;
    try {
      jobInfo = bulkConnection.closeJob(jobId);
    } catch (AsyncApiException e) {
      handleAsyncApiException(e);
      throw new AsyncException("Something went wrong while closing the job - bulk api", e,
                               resolveAsyncErrorType(e.getExceptionCode()));
    }
    // A null reply from the connection is reported as a retrieval failure rather than mapped.
    if (jobInfo != null) {
      return beanMapper.map(jobInfo, JobInfoDTO.class);
    } else {
      throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
    }
  }

  @Override
  public JobInfoDTO abortJob(String jobId) {
    // Same flow as closeJob, but the job is aborted instead of closed.
    checkJobIdPreconditions(jobId);

    JobInfo jobInfo;
    try {
      jobInfo = bulkConnection.abortJob(jobId);
    } catch (AsyncApiException e) {
      handleAsyncApiException(e);
      throw new AsyncException("Something went wrong while ABORTING the job - bulk api", e,
                               resolveAsyncErrorType(e.getExceptionCode()));
    }
    if (jobInfo != null) {
      return beanMapper.map(jobInfo, JobInfoDTO.class);
    } else {
      throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
    }
  }

  @Override
  public JobInfoDTO jobInfo(String jobId) {
    // Reads the current job status; unlike closeJob and abortJob, the result is mapped without a
    // null check.
    checkJobIdPreconditions(jobId);

    JobInfo jobInfoResult;
    try {
      jobInfoResult = bulkConnection.getJobStatus(jobId);
    } catch (AsyncApiException e) {
      handleAsyncApiException(e);
      throw new AsyncException("Exception when creating job", e, resolveAsyncErrorType(e.getExceptionCode()));
    }

    return beanMapper.map(jobInfoResult, JobInfoDTO.class);
  }

  /**
   * Only null is rejected; an empty map passes and simply adds no headers.
   */
  private void checkRequestHeadersPreconditions(final Map<String, Object> requestHeaders) {
    Objects.requireNonNull(requestHeaders, "Request headers cannot be null.");
  }

  private void checkJobIdPreconditions(final String jobId) {
    // isBlank rejects null, "" and whitespace-only values such as "  ", so each of them raises
    // InvalidFieldException.
    if (isBlank(jobId)) {
      throw new InvalidFieldException("Job's id for which you are trying to obtains batches can not be null or empty.");
    }
  }

  private void checkBatchIdPreconditions(final String batchId) {
    if (isBlank(batchId)) {
      throw new InvalidFieldException("Batch Id can not be null or empty.");
    }
  }

  /**
   * Checks the API-level JobInfo, which is mapped to the SDK type only after this check passes.
   */
  private void checkJobInfoPreconditions(final org.mule.extension.salesforce.api.bulk.JobInfo jobInfo) {
    if (jobInfo == null) {
      throw new InvalidFieldException("Job Info can not be null.");
    }
  }

  private void checkBatchInfoPreconditions(final BatchInfo batchInfo) {
    if (batchInfo == null) {
      throw new InvalidFieldException("Batch Info can not be null.");
    }
  }

  /**
   * The mapped SDK JobInfo's content type decides in executeBatchRequest whether the objects are
   * sent as CSV, JSON or SObjects, and batchSobjectMaxDepth matters only for the SObject path.
   */
  @Override
  public BatchInfoDTO createBatch(final org.mule.extension.salesforce.api.bulk.JobInfo jobInfo, List<Map<String, Object>> objects,
                                  final Map<String, Object> requestHeaders, final Integer batchSobjectMaxDepth) {
    checkRequestHeadersPreconditions(requestHeaders);
    checkJobInfoPreconditions(jobInfo);
    // Headers go onto the connection after both checks pass, so invalid input leaves the
    // connection's headers unchanged.
    addHeadersToBulkConnection(bulkConnection, requestHeaders);

    final JobInfo jobInfoSF = beanMapper.map(jobInfo, JobInfo.class);

    final com.sforce.async.BatchInfo batchInfo;
    try {
      batchInfo = executeBatchRequest(jobInfoSF, objects, batchSobjectMaxDepth);
    } catch (AsyncApiException e) {
      handleAsyncApiException(e);
      throw new AsyncException("Something went wrong while create batch - bulk api", e,
                               resolveAsyncErrorType(e.getExceptionCode()));
    } catch (IOException e) {
      // IOException comes from serialising the objects to CSV or JSON, so it is reported as bad
      // request data rather than as a Bulk API failure.
      throw new InvalidRequestDataException("Invalid input data has been sent to salesforce.", e);
    }

    if (batchInfo != null) {
      return beanMapper.map(batchInfo, BatchInfoDTO.class);
    } else {
      throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
    }
  }

  /**
   * The caller's stream is passed to the connection without being read here; no IOException is
   * caught on this path.
   */
  @Override
  public BatchInfoDTO createBatchStream(final org.mule.extension.salesforce.api.bulk.JobInfo jobInfo, InputStream stream,
                                        final Map<String, Object> requestHeaders) {
    checkRequestHeadersPreconditions(requestHeaders);
    checkJobInfoPreconditions(jobInfo);
    addHeadersToBulkConnection(bulkConnection, requestHeaders);

    final JobInfo jobInfoSF = beanMapper.map(jobInfo, JobInfo.class);

    final com.sforce.async.BatchInfo batchInfo;
    try {
      // ZIP_XML and ZIP_CSV jobs use the zip upload; every other content type, including a null
      // one, goes through the plain stream upload.
      if (ContentType.ZIP_XML.equals(jobInfoSF.getContentType()) || ContentType.ZIP_CSV.equals(jobInfoSF.getContentType())) {
        batchInfo = bulkConnection.createBatchFromZipStream(jobInfoSF, stream);
      } else {
        batchInfo = bulkConnection.createBatchFromStream(jobInfoSF, stream);
      }
    } catch (AsyncApiException e) {
      handleAsyncApiException(e);
      throw new AsyncException("Something went wrong while create batch - bulk api", e,
                               resolveAsyncErrorType(e.getExceptionCode()));
    }

    if (batchInfo != null) {
      return beanMapper.map(batchInfo, BatchInfoDTO.class);
    } else {
      throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
    }
  }

  /**
   * insert, update, upsert and hardDelete all share one helper, and only upsertBulk passes an
   * external id field name; the other three pass null.
   */
  @Override
  public BatchInfoDTO createBulk(String sObjectsType, List<Map<String, Object>> objects, Integer batchSobjectMaxDepth)
      throws AsyncException, UnableToRetrieveResponseException, InvalidRequestDataException {
    return createBatchAndCompleteRequest(sObjectsType, objects, insert, null, batchSobjectMaxDepth);
  }

  @Override
  public BatchInfoDTO updateBulk(String sObjectsType, List<Map<String, Object>> objects, Integer batchSobjectMaxDepth)
      throws AsyncException, UnableToRetrieveResponseException, InvalidRequestDataException {
    return createBatchAndCompleteRequest(sObjectsType, objects, update, null, batchSobjectMaxDepth);
  }

  @Override
  public BatchInfoDTO upsertBulk(String sObjectsType, String externalIdFieldName, List<Map<String, Object>> objects,
                                 Integer batchSobjectMaxDepth)
      throws AsyncException, UnableToRetrieveResponseException, InvalidRequestDataException {
    return createBatchAndCompleteRequest(sObjectsType, objects, upsert, externalIdFieldName, batchSobjectMaxDepth);
  }

  @Override
  public BatchInfoDTO hardDeleteBulk(String sObjectsType, List<Map<String, Object>> objects, Integer batchSobjectMaxDepth)
      throws AsyncException, UnableToRetrieveResponseException, InvalidRequestDataException {
    return createBatchAndCompleteRequest(sObjectsType, objects, hardDelete, null, batchSobjectMaxDepth);
  }

  /**
   * Each call creates a new job and submits exactly one batch of all the given objects into it;
   * only the batch info is returned.
   */
  private BatchInfoDTO createBatchAndCompleteRequest(String sObjectsType, List<Map<String, Object>> objects,
                                                     OperationEnum operationType, String externalIdFieldName,
                                                     Integer batchSobjectMaxDepth) {
    com.sforce.async.BatchInfo result;
    try {
      // The last two createJobInfo arguments are null, so the content type of the new job, and
      // with it the batch format chosen below, is whatever createJobInfo sets by default.
      JobInfo jobInfo =
          bulkConnection.createJob(createJobInfo(operationType, sObjectsType, externalIdFieldName, null, null));

      result = executeBatchRequest(jobInfo, objects, batchSobjectMaxDepth);
    } catch (AsyncApiException e) {
      handleAsyncApiException(e);
      throw new AsyncException("Something went wrong while executing batch request - bulk api", e,
                               resolveAsyncErrorType(e.getExceptionCode()));
    } catch (IOException e) {
      throw new InvalidRequestDataException("Invalid input data has been sent to salesforce.", e);
    }

    if (result != null) {
      return beanMapper.map(result, BatchInfoDTO.class);
    } else {
      throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
    }
  }

  /**
   * CSV jobs go to the CSV path and JSON jobs to the JSON path; every other content type, null
   * included, falls to the SObject path. For example, a CSV job with a null depth succeeds, while
   * an XML job with a null depth fails with InvalidRequestDataException.
   */
  private com.sforce.async.BatchInfo executeBatchRequest(JobInfo jobInfo, List<Map<String, Object>> objects,
                                                         Integer batchSobjectMaxDepth)
      throws AsyncApiException, IOException {
    com.sforce.async.BatchInfo result;

    if (jobInfo.getContentType() != null && jobInfo.getContentType().equals(ContentType.CSV)) {
      result = createAndExecuteCSVBatchRequest(bulkConnection, jobInfo, objects);
    } else if (jobInfo.getContentType() != null && jobInfo.getContentType().equals(ContentType.JSON)) {
      result = createAndExecuteJSONBatchRequest(bulkConnection, jobInfo, objects);
    } else {
      result = createAndExecuteGeneralBatchRequest(bulkConnection, jobInfo, objects, batchSobjectMaxDepth);
    }

    return result;
  }

  private static com.sforce.async.BatchInfo createAndExecuteCSVBatchRequest(BulkConnection connection,
                                                                            final JobInfo jobInfo,
                                                                            final List<Map<String, Object>> objects)
      throws AsyncApiException, UnsupportedEncodingException {

    // UnsupportedEncodingException is an IOException, so callers report a failure here as
    // InvalidRequestDataException.
    final InputStream input = createCsvFromMap(objects);
    return connection.createBatchFromStream(jobInfo, input);
  }

  private static com.sforce.async.BatchInfo createAndExecuteJSONBatchRequest(BulkConnection connection,
                                                                             final JobInfo jobInfo,
                                                                             final List<Map<String, Object>> objects)
      throws AsyncApiException, IOException {

    // createJsonFromMap may throw IOException, which callers handle the same way as a CSV
    // serialisation failure.
    final InputStream input = createJsonFromMap(objects);
    return connection.createBatchFromStream(jobInfo, input);
  }

  private static com.sforce.async.BatchInfo createAndExecuteGeneralBatchRequest(BulkConnection connection,
                                                                                final JobInfo jobInfo,
                                                                                final List<Map<String, Object>> objects,
                                                                                Integer batchSobjectMaxDepth)
      throws AsyncApiException, InvalidRequestDataException {

    // The depth is checked before createBatch, so a missing depth fails without opening a batch
    // request on the connection.
    if (batchSobjectMaxDepth == null) {
      throw new InvalidRequestDataException("Sobject Max Depth cannot be null for a general batch request.",
                                            new EmptyStackException());
    }
    // The BatchRequest collects the SObjects, and completeRequest sends them and returns the
    // BatchInfo the server reports.
    final BatchRequest batchRequest = connection.createBatch(jobInfo);

    // The map entries are converted with the given maximum depth, which bounds how deeply nested
    // maps are turned into SObjects.
    batchRequest.addSObjects(toAsyncSObjectList(objects, batchSobjectMaxDepth));

    return batchRequest.completeRequest();
  }

  /**
   * Unlike the other batch creators, no request headers are applied here; the query text itself is
   * the batch body.
   */
  @Override
  public BatchInfoDTO createBatchForQuery(final org.mule.extension.salesforce.api.bulk.JobInfo jobInfo, String query) {
    checkJobInfoPreconditions(jobInfo);

    final JobInfo jobInfoSF = beanMapper.map(jobInfo, JobInfo.class);

    final com.sforce.async.BatchInfo batchForQuery;
    try {
      // A null query throws NullPointerException here, and it is not caught. The text is sent as
      // UTF-8 bytes.
      byte[] bytes = query.getBytes(Charsets.UTF_8);
      InputStream queryStream = new ByteArrayInputStream(bytes);
      batchForQuery = bulkConnection.createBatchFromStream(jobInfoSF, queryStream);
    } catch (AsyncApiException e) {
      handleAsyncApiException(e);
      throw new AsyncException("Something went wrong while create batch - bulk api", e,
                               resolveAsyncErrorType(e.getExceptionCode()));
    }
    if (batchForQuery != null) {
      return beanMapper.map(batchForQuery, BatchInfoDTO.class);
    } else {
      throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
    }
  }

  @Override
  public BatchResultDTO batchResult(BatchInfo batchToRetrieve) throws AsyncException, UnableToRetrieveResponseException {
    // The null check runs first because the two following checks dereference batchToRetrieve.
    checkBatchInfoPreconditions(batchToRetrieve);
    checkBatchIdPreconditions(batchToRetrieve.getId());
    checkJobIdPreconditions(batchToRetrieve.getJobId());

    BatchResult batchResult;
    try {
      // The result is fetched by job id and batch id together; other fields of the supplied
      // BatchInfo are not used.
      batchResult = bulkConnection.getBatchResult(batchToRetrieve.getJobId(), batchToRetrieve.getId());
    } catch (AsyncApiException e) {
      handleAsyncApiException(e);
      throw new AsyncException("Something went wrong while fetching batch result - bulk api", e,
                               resolveAsyncErrorType(e.getExceptionCode()));
    }

    if (batchResult != null) {
      return beanMapper.map(batchResult, BatchResultDTO.class);
    } else {
      throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
    }
  }

  /**
   * Returns the connection's raw result stream without mapping it to a DTO, so the caller reads
   * and closes it.
   */
  @Override
  public InputStream batchResultStream(BatchInfo batchToRetrieve, final Map<String, Object> headers) throws AsyncException {
    checkBatchInfoPreconditions(batchToRetrieve);
    checkBatchIdPreconditions(batchToRetrieve.getId());
    checkJobIdPreconditions(batchToRetrieve.getJobId());
    addHeadersToBulkConnection(bulkConnection, headers);

    try {
      return bulkConnection.getBatchResultStream(batchToRetrieve.getJobId(), batchToRetrieve.getId());
    } catch (AsyncApiException e) {
      handleAsyncApiException(e);
      throw new AsyncException("Something went wrong while fetching batch result - bulk api", e,
                               resolveAsyncErrorType(e.getExceptionCode()));
    }
  }

  @Override
  public BatchInfoDTO batchInfo(BatchInfo batchInfo, org.mule.extension.salesforce.api.bulk.ContentType contentType) {
    checkBatchInfoPreconditions(batchInfo);
    checkBatchIdPreconditions(batchInfo.getId());
    checkJobIdPreconditions(batchInfo.getJobId());

    // A null content type defaults to XML for the status request.
    final org.mule.extension.salesforce.api.bulk.ContentType usedContentType =
        contentType != null ? contentType : org.mule.extension.salesforce.api.bulk.ContentType.XML;

    final com.sforce.async.BatchInfo batchInfoSfResp;
    try {
      // The API enum is converted by constant name, so it works only for names that also exist in
      // the SDK ContentType; for example JSON maps to ContentType.JSON, and a name with no SDK
      // constant throws IllegalArgumentException.
      batchInfoSfResp = bulkConnection.getBatchInfo(batchInfo.getJobId(), batchInfo.getId(),
                                                    ContentType.valueOf(usedContentType.name()));
    } catch (AsyncApiException e) {
      handleAsyncApiException(e);
      throw new AsyncException("Something went wrong while querying batch info - bulk api", e,
                               resolveAsyncErrorType(e.getExceptionCode()));
    }

    if (batchInfoSfResp != null) {
      return beanMapper.map(batchInfoSfResp, BatchInfoDTO.class);
    } else {
      throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
    }
  }

  @Override
  public InputStream queryResultStream(BatchInfo batchInfo, final Map<String, Object> requestHeaders) throws AsyncException {
    // The batch info is only null-checked here; its job id and batch id are passed to the
    // connection as they are.
    checkBatchInfoPreconditions(batchInfo);
    checkRequestHeadersPreconditions(requestHeaders);
    addHeadersToBulkConnection(bulkConnection, requestHeaders);

    final QueryResultList queryResultList;
    try {
      queryResultList = bulkConnection.getQueryResultList(batchInfo.getJobId(), batchInfo.getId());
    } catch (AsyncApiException e) {
      handleAsyncApiException(e);
      throw new AsyncException("Something went wrong while create batch - bulk api", e,
                               resolveAsyncErrorType(e.getExceptionCode()));
    }

    if (queryResultList != null) {
      // Each entry is the id of one result page of the query batch.
      final String[] jobResultIds = queryResultList.getResult();
      logger.debug(String.format("SF queryResultStream for JobId[%s] BatchId[%s] - Pages[%s]",
                                 batchInfo.getJobId(), batchInfo.getId(), jobResultIds.length));
      // When there are no pages the method returns null rather than an empty stream, so callers
      // must handle null. With three ids, three lazy streams are chained in id order.
      if (jobResultIds.length > 0) {
        final List<InputStream> inputStreams = new LinkedList<InputStream>();

        // Each result page is fetched lazily; the pages are read one after another
        for (final String jobResultId : jobResultIds) {
          inputStreams.add(new LazyQueryResultInputStream(bulkConnection, batchInfo.getJobId(), batchInfo.getId(), jobResultId));
        }
        // SequenceInputStream reads each page to its end before opening the next, and closing it
        // closes the remaining pages.
        return new SequenceInputStream(Collections.enumeration(inputStreams));
      } else {
        return null;
      }
    } else {
      throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
    }
  }
  /**
   * Lists every batch of the job, mapping each SDK BatchInfo to a DTO in the order the server
   * returns them.
   */
  @Override
  public List<BatchInfoDTO> batchInfoList(String jobId) throws AsyncException, UnableToRetrieveResponseException {
    checkJobIdPreconditions(jobId);

    final BatchInfoList batchInfoList;
    try {
      batchInfoList = bulkConnection.getBatchInfoList(jobId);
    } catch (AsyncApiException e) {
      handleAsyncApiException(e);
      throw new AsyncException("Something went wrong while querying batch info for job id: " + jobId, e,
                               resolveAsyncErrorType(e.getExceptionCode()));
    }

    if (batchInfoList != null) {
      // An empty batch array yields an empty list; only a null reply counts as a failure.
      return Stream.of(batchInfoList.getBatchInfo()).map(batchInfo -> beanMapper.map(batchInfo, BatchInfoDTO.class))
          .collect(Collectors.toList());
    } else {
      throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
    }
  }

  /**
   * Returns normally unless the cause is a ConnectionException; in that case it throws, and the
   * caller's AsyncException is skipped so that transport failures get their own error.
   */
  private void handleAsyncApiException(AsyncApiException asyncApiException) {
    if (asyncApiException.getCause() instanceof ConnectionException) {
      throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", asyncApiException);
    }
  }
}
