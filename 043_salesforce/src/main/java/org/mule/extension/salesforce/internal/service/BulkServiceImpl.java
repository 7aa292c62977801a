package org.mule.extension.salesforce.internal.service;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static java.util.Objects.isNull;
import static java.util.Objects.requireNonNull;
import static java.util.Optional.ofNullable;
import static org.mule.extension.salesforce.internal.mapper.JSONObjectMapper.mapJsonToObject;
import static org.mule.extension.salesforce.internal.service.util.BulkApiUtil.getJobFailedRecordResult;
import static org.mule.extension.salesforce.internal.service.util.BulkApiUtil.getJobSuccessfulRecordResult;
import static org.mule.runtime.http.api.HttpConstants.Method.DELETE;
import static org.mule.runtime.http.api.HttpConstants.Method.GET;
import static org.mule.runtime.http.api.HttpConstants.Method.PATCH;
import static org.mule.runtime.http.api.HttpConstants.Method.POST;
import static org.mule.runtime.http.api.HttpConstants.Method.PUT;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.sforce.async.BatchInfoList;
import com.sforce.async.BatchRequest;
import com.sforce.async.BatchResult;
import com.sforce.async.BulkConnection;
import com.sforce.async.JobStateEnum;
import com.sforce.async.QueryResultList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.mule.extension.salesforce.api.bulk.BatchContentType;
import org.mule.extension.salesforce.api.bulk.BatchInfo;
import org.mule.extension.salesforce.api.bulk.BulkJobState;
import org.mule.extension.salesforce.api.bulk.BulkJobV2Result;
import org.mule.extension.salesforce.api.bulk.BulkV2OperationEnum;
import org.mule.extension.salesforce.api.bulk.ConcurrencyMode;
import org.mule.extension.salesforce.api.bulk.ContentType;
import org.mule.extension.salesforce.api.bulk.CreateJobRequest;
import org.mule.extension.salesforce.api.bulk.JobFailedRecordResults;
import org.mule.extension.salesforce.api.bulk.JobInfo;
import org.mule.extension.salesforce.api.bulk.JobSuccessfulRecordResult;
import org.mule.extension.salesforce.api.bulk.JobTypeEnum;
import org.mule.extension.salesforce.api.bulk.OperationEnum;
import org.mule.extension.salesforce.api.bulk.QueryJobInfo;
import org.mule.extension.salesforce.api.bulk.QueryJobOperationEnum;
import org.mule.extension.salesforce.api.bulk.QueryJobState;
import org.mule.extension.salesforce.api.bulk.QueryJobsInfoResult;
import org.mule.extension.salesforce.api.core.Result;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.ForceWSCConnection;
import org.mule.extension.salesforce.internal.connection.pooling.BulkConnectionPool;
import org.mule.extension.salesforce.internal.error.SalesforceErrorType;
import org.mule.extension.salesforce.internal.error.exception.service.SalesforceException;
import org.mule.extension.salesforce.internal.mapper.BatchInfoMapper;
import org.mule.extension.salesforce.internal.mapper.BulkOperationResultMapper;
import org.mule.extension.salesforce.internal.mapper.JSONObjectMapper;
import org.mule.extension.salesforce.internal.mapper.JobInfoMapper;
import org.mule.extension.salesforce.internal.mapper.ResultMapperUtil;
import org.mule.extension.salesforce.internal.service.lazystream.impl.LazyQueryResultInputStream;
import org.mule.extension.salesforce.internal.service.util.BulkApiUtil;
import org.mule.extension.salesforce.internal.service.util.SalesforceUtils;
import org.mule.runtime.api.bulk.BulkOperationResult;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.http.api.domain.entity.HttpEntity;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service that calls Salesforce's Bulk API, both the V1 (job/batch) and the V2 (ingest/query job) flavours.
 */

public class BulkServiceImpl extends ForceWSCService implements BulkService {

  private final static Logger logger = LoggerFactory.getLogger(BulkServiceImpl.class);
  private final static String SERVICES_DATA_PREFIX = "/services/data/v";
  private final static String JOBS_INGEST = "/jobs/ingest/";
  private final static String JOBS_QUERY = "/jobs/query/";
  /**
   * JSON key used in PATCH bodies that change the state of a V2 job.
   */
  private static final String STATE = "state";
  /**
   * Mappers are kept per service instance and reused by every call.
   */
  private JobInfoMapper jobInfoMapper = new JobInfoMapper();
  private BatchInfoMapper batchInfoMapper = new BatchInfoMapper();

  public BulkServiceImpl(ForceWSCConnection connection) {
    super(connection);
  }

  /**
   * Creates a bulk job with the selected connection
   *
   * @param operation         Bulk operation the job is executing.
   * @param type              Sobject type that will be targeted by this job.
   * @param createJobRequest  The payload to create a job request.
   * @param requestHeaders    Headers to be specified into the request.
   * @param readTimeout       The timeout parameter to set the request max time wait for server response.
   * @return A JobInfo instance {@link JobInfo}.
   */
  @Override
  public JobInfo createJob(OperationEnum operation, String type, CreateJobRequest createJobRequest, Map<String, Object> requestHeaders, ReadTimeoutParams readTimeout) {
    // The SDK job description is built from the operation, object type and request before it is
    // sent.
    final com.sforce.async.JobInfo jobInfo = BulkApiUtil.createJobInfo(operation, type, createJobRequest);

    // The lambda runs against a bulk connection supplied by executeOverBulkClient, which also
    // receives the request headers and read timeout.
    com.sforce.async.JobInfo createJobResult = executeOverBulkClient(bulkConnection -> bulkConnection.createJob(jobInfo), requestHeaders, readTimeout);
    return jobInfoMapper.map(createJobResult);
  }

  /**
   * Closes a Job
   *
   * @param jobId       Job's Id that is to be closed.
   * @param readTimeout The timeout parameter to set the request max time wait for server response.
   * @return A JobInfo instance {@link JobInfo}.
   */
  @Override
  public JobInfo closeJob(String jobId, ReadTimeoutParams readTimeout) {
    // Blank ids are rejected before any request reaches Salesforce.
    checkJobIdPreconditions(jobId);

    final com.sforce.async.JobInfo jobInfo = executeOverBulkClient(bulkConnection -> bulkConnection.closeJob(jobId), null, readTimeout);

    // A null answer from the client becomes an INVALID_RESPONSE error instead of a null return.
    if (jobInfo != null) {
      return jobInfoMapper.map(jobInfo);
    }
    throw new ModuleException("Something went wrong while retrieving results from Salesforce", SalesforceErrorType.INVALID_RESPONSE);
  }

  /**
   * Aborts a Job
   *
   * @param jobId       Job's Id that is to be aborted.
   * @param readTimeout The timeout parameter to set the request max time wait for server response.
   * @return A JobInfo instance {@link JobInfo}.
   */
  @Override
  public JobInfo abortJob(String jobId, ReadTimeoutParams readTimeout) {
    checkJobIdPreconditions(jobId);

    final com.sforce.async.JobInfo jobInfo = executeOverBulkClient(bulkConnection -> bulkConnection.abortJob(jobId), null, readTimeout);

    if (jobInfo != null) {
      return jobInfoMapper.map(jobInfo);
    }
    throw new ModuleException("Something went wrong while retrieving results from Salesforce", SalesforceErrorType.INVALID_RESPONSE);
  }

  /**
   * Retrieves a Job Info.
   *
   * @param jobId       Job's Id that is to be retrieved.
   * @param contentType The content type of the Job.
   * @param readTimeout The timeout parameter to set the request max time wait for server response.
   * @return A JobInfo instance {@link JobInfo}.
   */
  @Override
  public JobInfo jobInfo(String jobId, ContentType contentType, ReadTimeoutParams readTimeout) {
    checkJobIdPreconditions(jobId);

    // A null content type is passed to Salesforce as null. Otherwise the constant is looked up by
    // name in the SDK enum, so the names must match; an unknown name throws
    // IllegalArgumentException from valueOf.
    final com.sforce.async.JobInfo jobInfoResult = executeOverBulkClient(bulkConnection -> bulkConnection.getJobStatus(jobId, contentType != null ? com.sforce.async.ContentType.valueOf(contentType.toString()) : null), null, readTimeout);

    return jobInfoMapper.map(jobInfoResult);
  }

  /**
   * Creates a request to the bulk API for a batch operation type job.
   * CSV and JSON jobs send the objects as a stream; any other content type sends them as SObjects,
   * which requires a maximum depth.
   *
   * @param jobInfo              The job info corresponding to a bulk operation of "Batch" type.
   * @param objects              The records to be sent in the batch.
   * @param requestHeaders       Headers to be specified into the batch request.
   * @param batchSobjectMaxDepth Maximum nesting depth of the SObjects.
   * @param readTimeout          The timeout parameter to set the request max time wait for server response.
   * @return A BatchInfo instance {@link BatchInfo}.
   */
  @Override
  public BatchInfo createBatch(JobInfo jobInfo, List<Map<String, Object>> objects, Map<String, Object> requestHeaders, Integer batchSobjectMaxDepth, ReadTimeoutParams readTimeout) {
    // Headers are checked before the job info, so when both are missing the header error is the
    // one reported.
    checkRequestHeadersPreconditions(requestHeaders);
    checkJobInfoPreconditions(jobInfo);

    // The bulk connection works with SDK types, so the connector job info is mapped back before
    // use.
    final com.sforce.async.JobInfo jobInfoSF = jobInfoMapper.map(jobInfo);

    final com.sforce.async.BatchInfo batchInfo = executeBatchRequest(jobInfoSF, objects, requestHeaders, batchSobjectMaxDepth, readTimeout);

    if (batchInfo != null) {
      return batchInfoMapper.map(batchInfo);
    }
    throw new ModuleException("Something went wrong while retrieving results from Salesforce", SalesforceErrorType.INVALID_RESPONSE);
  }

  /**
   * Creates a request to the bulk API for a batch operation type job.
   *
   * @param jobInfo        The job info corresponding to a bulk operation of "Batch" type.
   * @param stream         The stream of data to be sent to Salesforce (zipped for ZIP content types).
   * @param requestHeaders Headers to be specified into the batch request.
   * @param readTimeout    The timeout parameter to set the request max time wait for server response.
   * @return A BatchInfo instance {@link BatchInfo}.
   */
  @Override
  public BatchInfo createBatchStream(JobInfo jobInfo, InputStream stream, Map<String, Object> requestHeaders, ReadTimeoutParams readTimeout) {
    checkRequestHeadersPreconditions(requestHeaders);
    checkJobInfoPreconditions(jobInfo);

    // The SDK job info carries the content type that chooses between the zip and plain uploads
    // below.
    final com.sforce.async.JobInfo jobInfoSF = jobInfoMapper.map(jobInfo);

    com.sforce.async.BatchInfo batchInfo = executeOverBulkClient(bulkConnection -> {
      // Only ZIP_XML and ZIP_CSV jobs use the zip upload. The constant is on the left of equals,
      // so a null content type compares false and falls to the plain stream upload.
      if (com.sforce.async.ContentType.ZIP_XML.equals(jobInfoSF.getContentType()) || com.sforce.async.ContentType.ZIP_CSV.equals(jobInfoSF.getContentType())) {
        return bulkConnection.createBatchFromZipStream(jobInfoSF, stream);
      } else {
        return bulkConnection.createBatchFromStream(jobInfoSF, stream);
      }

    }, requestHeaders, readTimeout);

    if (batchInfo != null) {
      return batchInfoMapper.map(batchInfo);
    }
    throw new ModuleException("Something went wrong while retrieving results from Salesforce", SalesforceErrorType.INVALID_RESPONSE);
  }

  /**
   * Picks how to send the records by job content type: CSV builds a CSV stream from the maps, JSON
   * builds a JSON stream, and anything else, including a null content type, sends them as
   * SObjects, which requires a maximum depth.
   */
  private com.sforce.async.BatchInfo executeBatchRequest(com.sforce.async.JobInfo jobInfo, List<Map<String, Object>> objects, Map<String, Object> requestHeaders, Integer batchSobjectMaxDepth, ReadTimeoutParams readTimeout) {
    com.sforce.async.BatchInfo result;
    if (jobInfo.getContentType() != null && jobInfo.getContentType().equals(com.sforce.async.ContentType.CSV)) {
      // try-with-resources closes the CSV stream once the request call has returned, whether or
      // not it succeeded.
      try (InputStream input = BulkApiUtil.createCsvFromMap(objects)) {
        result = executeOverBulkClient(bulkConnection -> bulkConnection.createBatchFromStream(jobInfo, input), requestHeaders, readTimeout);
      } catch (UnsupportedEncodingException e) {
        throw new ModuleException("Unable to parse the batch request!", SalesforceErrorType.INVALID_INPUT, e);
      } catch (IOException e) {
        throw new SalesforceException("Issue encountered when trying to close the input stream");
      }
    } else if (jobInfo.getContentType() != null && jobInfo.getContentType().equals(com.sforce.async.ContentType.JSON)) {
      result = executeOverBulkClient(bulkConnection ->
          bulkConnection.createBatchFromStream(jobInfo, BulkApiUtil.createJsonFromMap(objects)), requestHeaders, readTimeout);
    } else {
      // Checked before any request is made, so a missing depth fails as INVALID_INPUT without
      // contacting Salesforce.
      if (batchSobjectMaxDepth == null) {
        throw new ModuleException("Sobject Max Depth cannot be null for a general batch request.", SalesforceErrorType.INVALID_INPUT, new EmptyStackException());
      }

      // The batch is created, filled and completed inside one lambda, so all three steps use the
      // same bulk connection.
      result = executeOverBulkClient(bulkConnection -> {
        BatchRequest batchRequest = bulkConnection.createBatch(jobInfo);

        batchRequest.addSObjects(SalesforceUtils.toAsyncSObjectList(objects, batchSobjectMaxDepth));
        return batchRequest.completeRequest();
      }, requestHeaders, readTimeout);
    }
    return result;
  }

  /**
   * Creates a request to the bulk API for a batch query.
   * The provided SOQL query string is used.
   *
   * @param jobInfo        The Job info corresponding to a batch query operation.
   * @param query          The SOQL query used for the request.
   * @param requestHeaders Headers to be specified into the batch request.
   * @param readTimeout    The timeout parameter to set the request max time wait for server response.
   * @return A BatchInfo instance {@link BatchInfo}.
   */
  @Override
  public BatchInfo createBatchForQuery(JobInfo jobInfo, String query, Map<String, Object> requestHeaders, ReadTimeoutParams readTimeout) {
    checkJobInfoPreconditions(jobInfo);

    final com.sforce.async.JobInfo jobInfoSF = jobInfoMapper.map(jobInfo);

    // A null query fails here with a NullPointerException before any request is made. The query is
    // sent as UTF-8 bytes from memory.
    final byte[] bytes = query.getBytes(Charsets.UTF_8);
    final InputStream queryStream = new ByteArrayInputStream(bytes);

    final com.sforce.async.BatchInfo batchInfo = executeOverBulkClient(bulkConnection -> bulkConnection.createBatchFromStream(jobInfoSF, queryStream), requestHeaders, readTimeout);

    if (batchInfo != null) {
      return batchInfoMapper.map(batchInfo);
    }
    throw new ModuleException("Something went wrong while retrieving results from Salesforce", SalesforceErrorType.INVALID_RESPONSE);
  }

  /**
   * Gets the result of a batch operation.
   *
   * @param batchToRetrieve The batch for which the result is going to be retrieved.
   * @param contentType     The content type of the batch, may be null.
   * @param readTimeout     The timeout parameter to set the request max time wait for server response.
   * @return A BulkOperationResult with the mapped results of the batch.
   */
  @Override
  public BulkOperationResult<Result> batchResult(BatchInfo batchToRetrieve, BatchContentType contentType, ReadTimeoutParams readTimeout) {
    // The batch is checked for null before its ids are read, so a null batch gets INVALID_INPUT
    // rather than a NullPointerException. Batch id and job id must both be non-blank.
    checkBatchInfoPreconditions(batchToRetrieve);
    checkBatchIdPreconditions(batchToRetrieve.getId());
    checkJobIdPreconditions(batchToRetrieve.getJobId());

    // A null content type is passed as null. A non-null one is looked up by name in the SDK enum.
    final BatchResult batchResult = executeOverBulkClient(bulkConnection -> bulkConnection.getBatchResult(batchToRetrieve.getJobId(), batchToRetrieve.getId(), contentType != null ? com.sforce.async.ContentType.valueOf(contentType.toString()) : null), null, readTimeout);

    if (batchResult != null) {
      // A null result array is reported as INVALID_RESPONSE. An empty array yields an empty result
      // list.
      List<Result> listOfResults = Stream.of(Optional.ofNullable(batchResult.getResult())
              .orElseThrow(() ->
                  new ModuleException("Something went wrong while retrieving results from Salesforce", SalesforceErrorType.INVALID_RESPONSE)))
          .map(ResultMapperUtil::map)
          .collect(Collectors.toList());

      // A new mapper is made for each call.
      BulkOperationResultMapper<Result> bulkOperationResultMapper = new BulkOperationResultMapper<>();
      return bulkOperationResultMapper.map(listOfResults);
    }
    throw new ModuleException("Something went wrong while retrieving results from Salesforce", SalesforceErrorType.INVALID_RESPONSE);

  }

  /**
   * Gets the result of a batch operation as a stream.
   *
   * @param batchToRetrieve The batch for which the result is going to be retrieved.
   * @param headers         Headers to be specified for creating new connection if needed.
   * @param readTimeout     The timeout parameter to set the request max time wait for server response.
   * @return A InputStream instance with the payload of the request.
   */
  @Override
  public InputStream batchResultStream(BatchInfo batchToRetrieve, Map<String, Object> headers, ReadTimeoutParams readTimeout) {
    checkBatchInfoPreconditions(batchToRetrieve);
    checkBatchIdPreconditions(batchToRetrieve.getId());
    checkJobIdPreconditions(batchToRetrieve.getJobId());

    return executeOverBulkClient(bulkConnection -> bulkConnection.getBatchResultStream(batchToRetrieve.getJobId(), batchToRetrieve.getId()), headers, readTimeout);
  }

  /**
   * Retrieves the details for a batch that has previously been submitted as part of a job.
   * The content type defaults to <b>XML</b> when none is given.
   *
   * @param batchInfo   The payload for the batch that is going to be retrieved.
   * @param contentType The requested content type for the response.
   * @param readTimeout The timeout parameter to set the request max time wait for server response.
   * @return A BatchInfo instance {@link BatchInfo}.
   */
  @Override
  public BatchInfo batchInfo(BatchInfo batchInfo, BatchContentType contentType, ReadTimeoutParams readTimeout) {
    checkBatchInfoPreconditions(batchInfo);
    checkBatchIdPreconditions(batchInfo.getId());
    checkJobIdPreconditions(batchInfo.getJobId());

    // With no content type XML is used. The SDK constant is looked up by name(), so
    // BatchContentType.XML maps to ContentType.XML.
    final BatchContentType usedContentType = contentType != null ? contentType : BatchContentType.XML;

    final com.sforce.async.BatchInfo batchInfoSfResp = executeOverBulkClient(bulkConnection -> bulkConnection.getBatchInfo(batchInfo.getJobId(), batchInfo.getId(), com.sforce.async.ContentType.valueOf(usedContentType.name())), null, readTimeout);

    if (batchInfoSfResp != null) {
      return batchInfoMapper.map(batchInfoSfResp);
    }

    throw new ModuleException("Something went wrong while retrieving results from Salesforce", SalesforceErrorType.INVALID_RESPONSE);
  }

  /**
   * Fetches the results of a batch query by using a list of result ids and creating a
   * stream from all of them.
   *
   * @param batchInfo      The batch for which the result is going to be retrieved.
   * @param requestHeaders Headers requested from the connection.
   * @param readTimeout    The timeout parameter to set the request max time wait for server response.
   * @return A SequenceInputStream instance that is a combination of all the result ids InputStreams,
   *         or null when there are no result ids.
   */
  @Override
  public InputStream queryResultStream(BatchInfo batchInfo, Map<String, Object> requestHeaders, ReadTimeoutParams readTimeout) {
    checkBatchInfoPreconditions(batchInfo);
    checkRequestHeadersPreconditions(requestHeaders);

    // Each result id names one page of the query results.
    QueryResultList queryResultList = executeOverBulkClient(bulkConnection -> bulkConnection.getQueryResultList(batchInfo.getJobId(), batchInfo.getId()), requestHeaders, readTimeout);

    if (queryResultList != null) {
      String[] jobResultIds = queryResultList.getResult();

      if (logger.isDebugEnabled()) {
        logger.debug(String.format("SF queryResultStream for JobId[%s] BatchId[%s] - Pages[%s]", batchInfo.getJobId(), batchInfo.getId(), jobResultIds.length));
      }

      // With no result ids the method returns null rather than an empty stream, so callers must
      // check for null before reading.
      if (jobResultIds.length > 0) {
        List<InputStream> inputStreams = new LinkedList<>();
        BulkConnectionPool bulkConnectionPool = this.getConnection().getBulkConnectionPool();
        // The single connection checked out here is handed, together with its pool, to every lazy
        // page stream, so all pages of this batch share it; this method does not return it to the
        // pool itself.
        BulkConnection bulkConnection = bulkConnectionPool.checkOut();

        for (String jobResultId : jobResultIds) {
          // One stream per result id, added in the order Salesforce listed them.
          inputStreams.add(new LazyQueryResultInputStream(bulkConnectionPool, bulkConnection, batchInfo.getJobId(), batchInfo.getId(), jobResultId));
        }

        // SequenceInputStream reads the page streams one after another in result-id order and
        // moves to the next when one ends, so the caller sees the pages as one continuous stream.
        // Closing it also closes the pages not yet read.
        return new SequenceInputStream(Collections.enumeration(inputStreams));
      } else {
        return null;
      }
    }
    throw new ModuleException("Something went wrong while retrieving results from Salesforce", SalesforceErrorType.INVALID_RESPONSE);
  }

  @Override
  public List<String> getQueryResultList(BatchInfo batchInfo, org.mule.extension.salesforce.api.bulk.ContentType contentType,
                                         Map<String, Object> requestHeaders, ReadTimeoutParams readTimeout) {
    checkBatchInfoPreconditions(batchInfo);
    checkRequestHeadersPreconditions(requestHeaders);
    QueryResultList queryResultList = executeOverBulkClient(bulkConnection -> contentType == null
        ? bulkConnection.getQueryResultList(batchInfo.getJobId(), batchInfo.getId())
        : bulkConnection.getQueryResultList(batchInfo.getJobId(), batchInfo.getId(),
                                            com.sforce.async.ContentType.valueOf(contentType.name())),
                                                            requestHeaders, readTimeout);
    return java.util.Arrays.asList(queryResultList.getResult());
  }

  @Override
  public InputStream getQueryResultStream(BatchInfo batchInfo, String resultId, Map<String, Object> requestHeaders,
                                          ReadTimeoutParams readTimeout) {
    checkBatchInfoPreconditions(batchInfo);
    checkRequestHeadersPreconditions(requestHeaders);
    return executeOverBulkClient(bulkConnection -> bulkConnection.getQueryResultStream(batchInfo.getJobId(), batchInfo.getId(),
                                                                                       resultId),
                                 requestHeaders, readTimeout);
  }

  /**
   * Retrieves information for all batches associated with the given job.
   *
   * @param jobId       The job id for which the batches are going to be retrieved.
   * @param contentType The content type of the batches.
   * @param readTimeout The timeout parameter to set the request max time wait for server response.
   */
  @Override
  public List<BatchInfo> batchInfoList(String jobId, BatchContentType contentType, ReadTimeoutParams readTimeout) {
    checkJobIdPreconditions(jobId);

    // Same content type mapping as in batchResult: null stays null, otherwise lookup by constant
    // name.
    final BatchInfoList batchInfoList = executeOverBulkClient(bulkConnection -> bulkConnection.getBatchInfoList(jobId, contentType != null ? com.sforce.async.ContentType.valueOf(contentType.toString()) : null), null, readTimeout);

    if (batchInfoList != null) {
      // An empty batch array yields an empty list rather than an error.
      return Stream.of(batchInfoList.getBatchInfo())
          .map(batchInfo -> batchInfoMapper.map(batchInfo))
          .collect(Collectors.toList());
    }
    throw new ModuleException("Something went wrong while retrieving results from Salesforce", SalesforceErrorType.INVALID_RESPONSE);
  }

  /**
   * Create and start a bulk Job V2 for a specified SObject: creates the job, uploads the records
   * and marks the upload as complete.
   *
   * @param type                 Name of target SObject
   * @param records              The CSV records to upload
   * @param bulkType             The type of operation the job will make
   * @param lineEnding           The delimiter used to separate new rows of csv
   * @param columnDelimiter      The delimiter used to separate columns of csv
   * @param externalIdFieldName  Optional. The external id field of the object to be worked on.
   *                             Used only when Upsert is the targeted BulkV2OperationEnum.
   * @param readTimeout          The timeout parameter to set the request max time wait for server response.
   */
  @Override
  public org.mule.runtime.extension.api.runtime.operation.Result<BulkJobState, Map<String, String>> createBulkV2(String type, InputStream records, BulkV2OperationEnum bulkType, String lineEnding, String columnDelimiter, String externalIdFieldName, ReadTimeoutParams readTimeout) {
    // org.json drops a key when it is put with a null value, so a null externalIdFieldName,
    // lineEnding or columnDelimiter is left out of the request body instead of being sent as null.
    final String data = getJobInfoRequest(type, bulkType, lineEnding, columnDelimiter, externalIdFieldName).toString();
    InputStream body = new ByteArrayInputStream(data.getBytes());

    String response;
    try {
      // POST to base URL + "/services/data/v" + api version + "/jobs/ingest/", which creates the
      // job and returns its id.
      final HttpResponse httpResponse = getConnection().send(getConnection().getBaseUrl() + SERVICES_DATA_PREFIX
          + getConnection().getApiVersion() + JOBS_INGEST, POST, body, getDefaultHttpHeaders(), null, readTimeout);
      response = IOUtils.toString(ofNullable(httpResponse.getEntity()).map(HttpEntity::getContent).orElse(null), StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new SalesforceException(e);
    }

    // The create-job response must carry "id" as a JSON string; a missing key throws JSONException
    // and a non-string value fails the cast. That id drives the upload, the close and the state
    // read that follow.
    String id = (String) new JSONObject(response).get("id");
    String endpoint = getConnection().getBaseUrl() + SERVICES_DATA_PREFIX + getConnection().getApiVersion() + JOBS_INGEST + id;
    Map<String, String> headers = getDefaultHttpHeaders();
    // getDefaultHttpHeaders returns a new map on every call, so switching this copy to text/csv
    // for the upload leaves the JSON headers of the other calls untouched.
    headers.put("Content-Type", "text/csv");

    // The record stream is sent as the raw body of the PUT to the job's "/batches" path.
    getConnection().send(String.format("%s%s", endpoint, "/batches"), PUT, records, headers, null, readTimeout);

    // The three calls must stay in this order: create the job, PUT the CSV data, then PATCH the
    // state to UploadComplete. The PATCH tells Salesforce no more data is coming for this job.
    JSONObject jsonObject = new JSONObject();
    jsonObject.put(STATE, JobStateEnum.UploadComplete);
    body = new ByteArrayInputStream(jsonObject.toString().getBytes());
    getConnection().send(getConnection().getBaseUrl() + SERVICES_DATA_PREFIX + getConnection().getApiVersion() + JOBS_INGEST + id, PATCH, body, getDefaultHttpHeaders(), null, readTimeout);

    // This is the state read right after the upload is marked complete, a snapshot rather than the
    // final outcome; getBulkV2State reads it again later.
    return getJobState(id, readTimeout);
  }

  /**
   * Retrieve state of a bulk job V2
   *
   * @param id           The id of the job to be checked
   * @param readTimeout  The timeout parameter to set the request max time wait for server response.
   */
  @Override
  public org.mule.runtime.extension.api.runtime.operation.Result<BulkJobState, Map<String, String>> getBulkV2State(String id, ReadTimeoutParams readTimeout) {
    // A blank id is rejected with INVALID_INPUT, and a state that maps to null is reported as
    // SalesforceException.
    checkJobIdPreconditions(id);
    final org.mule.runtime.extension.api.runtime.operation.Result<BulkJobState, Map<String, String>> jobState = getJobState(id, readTimeout);

    if (jobState.getOutput() == null) {
      throw new SalesforceException("Something went wrong while sending data to Salesforce");
    }
    return jobState;
  }

  /**
   * Retrieves the successfully processed records of a bulk job V2.
   *
   * @param id           The id of the job to be checked
   * @param readTimeout  The timeout parameter to set the request max time wait for server response.
   */
  @Override
  public org.mule.runtime.extension.api.runtime.operation.Result<List<JobSuccessfulRecordResult>, Map<String, String>> getJobSuccessfullRecords(String id, ReadTimeoutParams readTimeout) {
    // TRUE selects the successfulResults path.
    final HttpResponse httpResponse = getJobRecordsResults(id, TRUE, readTimeout);
    // The headers are copied into a new map that becomes the result attributes.
    final Map<String, String> attributes = new HashMap<>(httpResponse.getHeaders());

    final InputStream is = ofNullable(httpResponse.getEntity()).map(HttpEntity::getContent).orElse(null);
    // A response without an entity still returns its headers as attributes, with an empty list as
    // output.
    if (is == null) {
      return org.mule.runtime.extension.api.runtime.operation.Result.<List<JobSuccessfulRecordResult>, Map<String, String>>builder().output(Collections.emptyList()).attributes(attributes).build();
    }
    String fullApiResponse;
    try {
      fullApiResponse = IOUtils.toString(is, StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new SalesforceException(e);
    }

    // The delimiter is worked out from the response text itself, because the job's configured
    // delimiter is not available to this method.
    final String csvColumnDelimiter = BulkApiUtil.resolveV2JobColumnDelimiter(fullApiResponse);
    // Lines are split on LF only, so with CRLF line endings each line still ends in CR when it
    // reaches the parser. Trailing empty strings are dropped by split. Lines for which the helper
    // returns null, such as ones it does not treat as records, are skipped.
    final List<String> responseCsvLines = Arrays.asList(fullApiResponse.split("\n"));
    final List<JobSuccessfulRecordResult> results = new ArrayList<>();
    responseCsvLines.forEach(responseCsvColumn -> {
      JobSuccessfulRecordResult jobSuccessfulRecordResult = getJobSuccessfulRecordResult(responseCsvColumn, csvColumnDelimiter);
      if (jobSuccessfulRecordResult != null) {
        results.add(jobSuccessfulRecordResult);
      }
    });

    return org.mule.runtime.extension.api.runtime.operation.Result.<List<JobSuccessfulRecordResult>, Map<String, String>>builder().output(results).attributes(attributes).build();
  }


  /**
   * Retrieves the failed records of a bulk job V2.
   *
   * @param id           The id of the job to be checked
   * @param readTimeout  The timeout parameter to set the request max time wait for server response.
   */
  @Override
  public org.mule.runtime.extension.api.runtime.operation.Result<List<JobFailedRecordResults>, Map<String, String>> checkJobFailureV2(String id, ReadTimeoutParams readTimeout) {
    // FALSE selects the failedResults path.
    final HttpResponse httpResponse = getJobRecordsResults(id, FALSE, readTimeout);
    final Map<String, String> attributes = new HashMap<>(httpResponse.getHeaders());

    final InputStream is = ofNullable(httpResponse.getEntity()).map(HttpEntity::getContent).orElse(null);
    if (is == null) {
      // An empty immutable list is returned when there is no body, while a body yields a mutable
      // ArrayList; callers should not rely on being able to add to the result.
      return org.mule.runtime.extension.api.runtime.operation.Result.<List<JobFailedRecordResults>, Map<String, String>>builder().output(ImmutableList.of()).attributes(attributes).build();
    }
    // This IOUtils variant declares no checked exception, so no try block is needed here.
    String fullApiResponse = org.mule.runtime.core.api.util.IOUtils.toString(is, StandardCharsets.UTF_8);

    final String csvColumnDelimiter = BulkApiUtil.resolveV2JobColumnDelimiter(fullApiResponse);
    final List<String> responseCsvLines = Arrays.asList(fullApiResponse.split("\n"));
    final List<JobFailedRecordResults> results = new ArrayList<>();
    responseCsvLines.forEach(responseCsvColumn -> {
      JobFailedRecordResults jobFailedRecordResults = getJobFailedRecordResult(responseCsvColumn, csvColumnDelimiter);
      if (jobFailedRecordResults != null) {
        results.add(jobFailedRecordResults);
      }
    });

    return org.mule.runtime.extension.api.runtime.operation.Result.<List<JobFailedRecordResults>, Map<String, String>>builder().output(results).attributes(attributes).build();
  }


  /**
   * Reads the ingest job with a GET and maps the JSON body to BulkJobState, keeping the response
   * headers as attributes.
   */
  private org.mule.runtime.extension.api.runtime.operation.Result<BulkJobState, Map<String, String>> getJobState(String id, ReadTimeoutParams readTimeout) {
    String endpoint = getConnection().getBaseUrl() + SERVICES_DATA_PREFIX + getConnection().getApiVersion() + JOBS_INGEST + id;
    Map<String, String> attributes;
    String json;
    try {
      final HttpResponse httpResponse = getConnection().send(endpoint, GET, null, getDefaultHttpHeaders(), null, readTimeout);
      attributes = new HashMap<>(httpResponse.getHeaders());
      json = IOUtils.toString(ofNullable(httpResponse.getEntity()).map(HttpEntity::getContent).orElse(null), StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new SalesforceException(e);
    }

    return org.mule.runtime.extension.api.runtime.operation.Result.<BulkJobState, Map<String, String>>builder()
        .output(mapJsonToBulkJobState(json))
        .attributes(attributes)
        .build();
  }

  private void checkRequestHeadersPreconditions(Map<String, Object> requestHeaders) {
    Objects.requireNonNull(requestHeaders, "Request headers cannot be null.");
  }

  /**
   * Used for every job id check in this class, whatever the operation; null, empty and
   * whitespace-only ids are all rejected with INVALID_INPUT.
   */
  private void checkJobIdPreconditions(String jobId) {
    if (StringUtils.isBlank(jobId)) {
      throw new ModuleException("Job's id for which you are trying to obtain batches can not be null or empty.", SalesforceErrorType.INVALID_INPUT);
    }
  }

  private void checkBatchIdPreconditions(String batchId) {
    if (StringUtils.isBlank(batchId)) {
      throw new ModuleException("Batch Id can not be null or empty.", SalesforceErrorType.INVALID_INPUT);
    }
  }

  private void checkJobInfoPreconditions(JobInfo jobInfo) {
    if (jobInfo == null) {
      throw new ModuleException("Job Info can not be null.", SalesforceErrorType.INVALID_INPUT);
    }
  }

  private void checkBatchInfoPreconditions(BatchInfo batchInfo) {
    if (batchInfo == null) {
      throw new ModuleException("Batch Info can not be null.", SalesforceErrorType.INVALID_INPUT);
    }
  }

  /**
   * Builds the form base URL + "/services/data/v" + api version + "/jobs/ingest/" + id +
   * "/successfulResults/", or "/failedResults/" when the flag is false.
   */
  private HttpResponse getJobRecordsResults(String id, boolean successfulRecords, ReadTimeoutParams readTimeout) {
    String recordsTypePath = successfulRecords ? "/successfulResults/" : "/failedResults/";
    String url = getConnection().getBaseUrl() + SERVICES_DATA_PREFIX + getConnection().getApiVersion() + JOBS_INGEST + id + recordsTypePath;
    return getConnection().send(url, GET, null, getDefaultHttpHeaders(), null, readTimeout);
  }

  /**
   * A new map is built on every call and the bearer token uses the session id at that moment, so
   * callers may change their copy freely.
   */
  private Map<String, String> getDefaultHttpHeaders() {
    HashMap<String, String> headers = new HashMap<>();
    headers.put("Content-Type", "application/json; charset=UTF-8");
    headers.put("Accept", "application/json");
    headers.put("Authorization", "Bearer " + getConnection().getSessionId());

    return headers;
  }

  /**
   * Job creation body for a bulk V2 ingest job; the content type is always CSV.
   */
  private JSONObject getJobInfoRequest(String type, BulkV2OperationEnum bulkV2OperationEnum, String lineEnding, String columnDelimiter, String externalIdFieldName) {
    JSONObject content = new JSONObject();
    content.put("object", type);
    content.put("columnDelimiter", columnDelimiter);
    content.put("operation", bulkV2OperationEnum.toString());
    content.put("lineEnding", lineEnding);
    content.put("contentType", "CSV");
    content.put("externalIdFieldName", externalIdFieldName);
    return content;
  }

  /**
   * Deletes a job
   *
   * @param id          The unique bulk V2 job Id
   * @param readTimeout The timeout parameter to set the request max time wait for server response.
   */
  @Override
  public org.mule.runtime.extension.api.runtime.operation.Result<String, Map<String, String>> deleteJob(String id, ReadTimeoutParams readTimeout) {
    // Deletes through the ingest job path, so it applies to V2 ingest jobs.
    String endpoint = getConnection().getBaseUrl() + SERVICES_DATA_PREFIX + getConnection().getApiVersion() + JOBS_INGEST + id;
    HttpResponse httpResponse = getConnection().send(endpoint, DELETE, null, getDefaultHttpHeaders(), null, readTimeout);
    Map<String, String> attributes = new HashMap<>(httpResponse.getHeaders());
    InputStream result = ofNullable(httpResponse.getEntity()).map(HttpEntity::getContent).orElse(null);
    // A 204 means the job was deleted and has no body, so a fixed "Deleted" text is returned. Any
    // other status returns the body text as it is, or null when there is none, and this method
    // does not throw on it.
    if (httpResponse.getStatusCode() == 204) {
      return org.mule.runtime.extension.api.runtime.operation.Result.<String, Map<String, String>>builder().output("Deleted").attributes(attributes).build();
    }
    String resultString = result != null ? org.mule.runtime.core.api.util.IOUtils.toString(result) : null;
    return org.mule.runtime.extension.api.runtime.operation.Result.<String, Map<String, String>>builder().output(resultString).attributes(attributes).build();
  }


  /**
   * Abort a job.
   *
   * @param id          The unique bulk V2 job Id
   * @param readTimeout The timeout parameter to set the request max time wait for server response.
   */
  @Override
  public org.mule.runtime.extension.api.runtime.operation.Result<BulkJobState, Map<String, String>> abortJobV2(String id, ReadTimeoutParams readTimeout) {
    String endpoint = getConnection().getBaseUrl() + SERVICES_DATA_PREFIX + getConnection().getApiVersion() + JOBS_INGEST + id;
    JSONObject jsonObject = new JSONObject();
    // Setting the state to "Aborted" through PATCH is how a V2 ingest job is aborted; the response
    // body is mapped to BulkJobState.
    jsonObject.put(STATE, "Aborted");
    InputStream body = new ByteArrayInputStream(jsonObject.toString().getBytes());

    Map<String, String> attributes;
    String jsonResponse;
    try {
      body = new ByteArrayInputStream(jsonObject.toString().getBytes());
      HttpResponse response = getConnection().send(endpoint, PATCH, body, getDefaultHttpHeaders(), null, readTimeout);
      attributes = new HashMap<>(response.getHeaders());
      jsonResponse = IOUtils.toString(ofNullable(response.getEntity()).map(HttpEntity::getContent).orElse(null), StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new SalesforceException(e);
    }

    return org.mule.runtime.extension.api.runtime.operation.Result.<BulkJobState, Map<String, String>>builder().output(mapJsonToBulkJobState(jsonResponse)).attributes(attributes).build();
  }

  /**
   * Get info about all jobs
   *
   * @param concurrencyMode The concurrency mode of the job
   * @param isPkChunkingEnabled Indicator If record ID chunking is enabled or not
   * @param readTimeout The timeout parameter to set the request max time wait for server response.
   */
  @Override
  public org.mule.runtime.extension.api.runtime.operation.Result<List<BulkJobV2Result>, Map<String, String>> getAllJobsV2(ConcurrencyMode concurrencyMode, boolean isPkChunkingEnabled,
                                                                         ReadTimeoutParams readTimeout) {
    // concurrencyMode must not be null, since its toString is called. The boolean is appended as
    // "true" or "false".
    String endpoint = getConnection().getBaseUrl() + SERVICES_DATA_PREFIX + getConnection().getApiVersion() + "/jobs/ingest" +
        "?concurrencyMode=" + concurrencyMode.toString() + "&isPkChunkingEnabled=" + isPkChunkingEnabled;
    return getAllJobsResult(endpoint, readTimeout);
  }

  /**
   * Follows the "done" and "nextRecordsUrl" fields until every page has been read. "done" must be
   * a JSON boolean, otherwise the cast fails.
   */
  private org.mule.runtime.extension.api.runtime.operation.Result<List<BulkJobV2Result>, Map<String, String>> getAllJobsResult(String endpoint, ReadTimeoutParams readTimeout) {
    JSONObject jsonObject;
    String jsonResponse;
    String baseUrl = getConnection().getBaseUrl();
    try {
      List<BulkJobV2Result> results = new ArrayList<>();
      HttpResponse httpResponse = getConnection().send(endpoint, GET, null, getDefaultHttpHeaders(), null, readTimeout);
      // Attributes come from the first page only; headers of the following pages are not kept.
      Map<String, String> attributes = new HashMap<>(httpResponse.getHeaders());
      jsonResponse = IOUtils.toString(ofNullable(httpResponse.getEntity()).map(HttpEntity::getContent).orElse(null), StandardCharsets.UTF_8);
      jsonObject = new JSONObject(jsonResponse);
      addResultsFromResponse(results, jsonObject);

      // Follow the pagination links until Salesforce reports that all records were returned
      while (!(Boolean) jsonObject.get("done")) {
        // nextRecordsUrl is a server-relative path, so it is appended to the base URL to get the
        // next page.
        String nextItemsUrl = String.format("%s%s", baseUrl, jsonObject.getString("nextRecordsUrl"));
        httpResponse = getConnection().send(nextItemsUrl, GET, null, getDefaultHttpHeaders(), null, readTimeout);
        jsonResponse = IOUtils.toString(ofNullable(httpResponse.getEntity()).map(HttpEntity::getContent).orElse(null), StandardCharsets.UTF_8);
        jsonObject = new JSONObject(jsonResponse);
        addResultsFromResponse(results, jsonObject);
      }
      return org.mule.runtime.extension.api.runtime.operation.Result.<List<BulkJobV2Result>, Map<String, String>>builder().output(results).attributes(attributes).build();
    } catch (IOException e) {
      throw new SalesforceException(e);
    }
  }

  /**
   * "records" must be a JSONArray, otherwise the cast fails. Each element is serialized back to
   * text and mapped separately, keeping the page order.
   */
  private void addResultsFromResponse(List<BulkJobV2Result> results, JSONObject jsonObject) {
    JSONArray response;
    response = (JSONArray) jsonObject.get("records");
    for (int idx = 0; idx < response.length(); idx++) {
      results.add(JSONObjectMapper.mapJsonToObject(response.getJSONObject(idx).toString(), BulkJobV2Result.class));
    }
  }


  private BulkJobState mapJsonToBulkJobState(String jsonBulkJobState) {
    return JSONObjectMapper.mapJsonToObject(jsonBulkJobState, BulkJobState.class);
  }

  /**
   * Creates a query job for the given SOQL query
   *
   * @param query To be found in the database
   * @param operation of the query job
   * @param columnDelimiter character delimiter
   * @param lineEnding newline type
   * @param readTimeout The timeout parameter to set the request max time wait for server response.
   */
  @Override
  public org.mule.runtime.extension.api.runtime.operation.Result<QueryJobState, Map<String, String>> createQueryJob(String query, QueryJobOperationEnum operation,
                                                                   String columnDelimiter, String lineEnding, ReadTimeoutParams readTimeout) {
    String endpoint = getConnection().getBaseUrl() + SERVICES_DATA_PREFIX + getConnection().getApiVersion() + JOBS_QUERY;
    // The query job body always asks for CSV; a null delimiter or line ending is left out by
    // org.json.
    final String data = getJobInfoRequestForJobQuery(query, operation, columnDelimiter, lineEnding).toString();
    InputStream body = new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8));
    try {
      HttpResponse httpResponse = getConnection().send(endpoint, POST, body, getDefaultHttpHeaders(), null, readTimeout);
      Map<String, String> attributes = new HashMap<>(httpResponse.getHeaders());
      String response = IOUtils.toString(ofNullable(httpResponse.getEntity()).map(HttpEntity::getContent).orElse(null), StandardCharsets.UTF_8);
      // The response is parsed into a JSONObject first, so a body that is not a JSON object fails
      // with JSONException before mapping.
      final QueryJobState output = JSONObjectMapper.mapJsonToObject(new JSONObject(response).toString(), QueryJobState.class);
      return org.mule.runtime.extension.api.runtime.operation.Result.<QueryJobState, Map<String, String>>builder().output(output).attributes(attributes).build();
    } catch (IOException e) {
      throw new SalesforceException(e);
    }
  }

  private JSONObject getJobInfoRequestForJobQuery(String query, QueryJobOperationEnum operation, String columnDelimiter, String lineEnding) {
    JSONObject content = new JSONObject();
    // The value sent comes from getOperation(), not the enum's toString.
    content.put("operation", operation.getOperation());
    content.put("lineEnding", lineEnding);
    content.put("columnDelimiter", columnDelimiter);
    content.put("query", query);
    content.put("contentType", "CSV");
    return content;
  }

  /**
   * Aborts a query job.
   *
   * @param queryJobId The unique id of the query job
   * @param readTimeout The timeout parameter to set the request max time wait for server response.
   */
  @Override
  public org.mule.runtime.extension.api.runtime.operation.Result<QueryJobInfo, Map<String, String>> abortQueryJob(String queryJobId, ReadTimeoutParams readTimeout) {
    // Setting the state to "Aborted" through PATCH aborts the query job; the response is mapped to
    // QueryJobInfo.
    JSONObject jsonObject = new JSONObject();
    jsonObject.put(STATE, "Aborted");
    InputStream body = new ByteArrayInputStream(jsonObject.toString().getBytes());

    String endpoint = getConnection().getBaseUrl() + SERVICES_DATA_PREFIX + getConnection().getApiVersion() + JOBS_QUERY + queryJobId;
    try {
      HttpResponse response = getConnection().send(endpoint, PATCH, body, getDefaultHttpHeaders(), null, readTimeout);
      Map<String, String> attributes = new HashMap<>(response.getHeaders());
      String jsonResponse = IOUtils.toString(ofNullable(response.getEntity()).map(HttpEntity::getContent).orElse(null), StandardCharsets.UTF_8);
      final QueryJobInfo output = mapJsonToObject(jsonResponse, QueryJobInfo.class);
      return org.mule.runtime.extension.api.runtime.operation.Result.<QueryJobInfo, Map<String, String>>builder().output(output).attributes(attributes).build();
    } catch (IOException e) {
      throw new SalesforceException(e);
    }
  }

  /**
   * Delete a given query job.
   *
   * @param id The unique id of the query job
   * @param readTimeout The timeout parameter to set the request max time wait for server response.
   */
  @Override
  public void deleteQueryJob(String id, ReadTimeoutParams readTimeout) {
    // A null id fails with a NullPointerException before any request. The response of the delete
    // is not read.
    requireNonNull(id);
    String endpoint = getConnection().getBaseUrl() + SERVICES_DATA_PREFIX + getConnection().getApiVersion() + JOBS_QUERY + id;
    getConnection().send(endpoint, DELETE, null, getDefaultHttpHeaders(), null, readTimeout);
  }

  /**
   * Gets info about a given query job
   *
   * @param id The unique id of the query job
   * @param readTimeout The timeout parameter to set the request max time wait for server response.
   */
  @Override
  public org.mule.runtime.extension.api.runtime.operation.Result<QueryJobInfo, Map<String, String>> getQueryJobInfo(String id, ReadTimeoutParams readTimeout) {
    String endpoint = getConnection().getBaseUrl() + SERVICES_DATA_PREFIX + getConnection().getApiVersion() + JOBS_QUERY + id;
    try {
      final HttpResponse httpResponse = getConnection().send(endpoint, GET, null, getDefaultHttpHeaders(), null, readTimeout);
      final Map<String, String> attributes = new HashMap<>(httpResponse.getHeaders());
      String response = IOUtils.toString(ofNullable(httpResponse.getEntity()).map(HttpEntity::getContent).orElse(null), StandardCharsets.UTF_8);
      JSONObject jsonObject = new JSONObject(response);
      final QueryJobInfo result = JSONObjectMapper.mapJsonToObject(jsonObject.toString(), QueryJobInfo.class);
      return org.mule.runtime.extension.api.runtime.operation.Result.<QueryJobInfo, Map<String, String>>builder().output(result).attributes(attributes).build();
    } catch (IOException e) {
      throw new SalesforceException(e);
    }
  }

  /**
   * Retrieves information about all query jobs
   *
   * @param isPkChunkingEnabled Indicates if chunking is enabled or not
   * @param jobType The type of job, may be null
   * @param concurrencyMode The concurrency mode of the job
   * @param readTimeout The timeout parameter to set the request max time wait for server response.
   */
  @Override
  public org.mule.runtime.extension.api.runtime.operation.Result<List<QueryJobsInfoResult>, Map<String, String>> getAllQueryJobs(boolean isPkChunkingEnabled, JobTypeEnum jobType,
                                                                                ConcurrencyMode concurrencyMode, ReadTimeoutParams readTimeout) {
    // concurrencyMode must not be null. jobType is appended only when given: null yields
    // "?isPkChunkingEnabled=false&concurrencyMode=" plus the mode and nothing more, while a value
    // adds "&jobType=" plus its constant name.
    String endpoint = getConnection().getBaseUrl() + SERVICES_DATA_PREFIX + getConnection().getApiVersion() + JOBS_QUERY + "?isPkChunkingEnabled="
        + isPkChunkingEnabled + "&concurrencyMode=" + concurrencyMode.toString() + getJobType(jobType);
    try {
      return getAllQueryJobsResult(endpoint, readTimeout);
    } catch (IOException e) {
      throw new SalesforceException(e);
    }
  }

  /**
   * Returns an empty string for a null job type so that the filter is left out of the URL.
   */
  private String getJobType(JobTypeEnum jobType) {
    return isNull(jobType) ? "" : "&jobType=" + jobType.name();
  }

  /**
   * IOException is left to the caller, which wraps it in SalesforceException.
   */
  private org.mule.runtime.extension.api.runtime.operation.Result<List<QueryJobsInfoResult>, Map<String, String>> getAllQueryJobsResult(String endpoint, ReadTimeoutParams readTimeout) throws IOException {
    String baseUrl = getConnection().getBaseUrl();
    List<QueryJobsInfoResult> results = new ArrayList<>();
    HttpResponse httpResponse = getConnection().send(endpoint, GET, null, getDefaultHttpHeaders(), null, readTimeout);
    // Attributes come from the first page only; later pages contribute records but not headers.
    Map<String, String> attributes = new HashMap<>(httpResponse.getHeaders());
    String jsonResponse = IOUtils.toString(ofNullable(httpResponse.getEntity()).map(HttpEntity::getContent).orElse(null), StandardCharsets.UTF_8);
    JSONObject jsonObject = new JSONObject(jsonResponse);
    addResultsFromQueryJobsResponse(results, jsonObject);

    // Follow the pagination links until Salesforce reports that all records were returned
    while (!(Boolean) jsonObject.get("done")) {
      String nextItemsUrl = baseUrl + jsonObject.getString("nextRecordsUrl");
      httpResponse = getConnection().send(nextItemsUrl, GET, null, getDefaultHttpHeaders(), null, readTimeout);
      jsonResponse = IOUtils.toString(ofNullable(httpResponse.getEntity()).map(HttpEntity::getContent).orElse(null), StandardCharsets.UTF_8);
      jsonObject = new JSONObject(jsonResponse);
      addResultsFromQueryJobsResponse(results, jsonObject);
    }
    return org.mule.runtime.extension.api.runtime.operation.Result.<List<QueryJobsInfoResult>, Map<String, String>>builder().output(results).attributes(attributes).build();
  }

  /**
   * "records" must be a JSONArray; each element is mapped to QueryJobsInfoResult in page order.
   */
  private void addResultsFromQueryJobsResponse(List<QueryJobsInfoResult> results, JSONObject jsonObject) {
    JSONArray response;
    response = (JSONArray) jsonObject.get("records");
    for (int idx = 0; idx < response.length(); idx++) {
      results.add(JSONObjectMapper.mapJsonToObject(response.getJSONObject(idx).toString(), QueryJobsInfoResult.class));
    }
  }

}
