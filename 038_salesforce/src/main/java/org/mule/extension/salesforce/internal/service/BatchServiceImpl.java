/*
 * Runs Bulk API batch operations through the connection's BulkConnection, and reads ingest job
 * results over plain HTTP GET. Public methods validate their arguments with the check helpers and
 * may add caller headers to the bulk connection. They convert the API-facing JobInfo to the SDK
 * JobInfo with the Dozer-backed bean mapper, call the connection, and map each returned BatchInfo
 * to a BatchInfoDTO. A null reply from the connection becomes UnableToRetrieveResponseException.
 * The insert, update, upsert and hard-delete helpers create a job first, then send all records in
 * one batch encoded as CSV, JSON or SObjects according to the job's content type.
 */
package org.mule.extension.salesforce.internal.service;

import static java.lang.String.format;
import static java.util.Arrays.asList;
import static java.util.Collections.enumeration;
import static java.util.Objects.requireNonNull;
import static org.mule.extension.salesforce.internal.service.util.BulkApiUtil.createJobInfo;
import static org.mule.extension.salesforce.internal.service.util.SalesforceUtils.computeBaseUrl;
import static org.slf4j.LoggerFactory.getLogger;

import com.google.common.base.Charsets;
import com.garletia.connectors.commons.template.service.DefaultConnectorService;
import com.sforce.async.AsyncApiException;
import com.sforce.async.BatchInfo;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.mule.extension.salesforce.api.bulk.JobFailedRecordResults;
import org.mule.extension.salesforce.api.bulk.JobSuccessfulRecordResult;
import org.mule.extension.salesforce.api.bulk.OperationEnum;
import org.mule.extension.salesforce.internal.config.SalesforceConfiguration;
import org.mule.extension.salesforce.internal.connection.HttpClientService;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.mapping.BeanMapper;
import org.mule.extension.salesforce.internal.mapping.factory.MapperFactory;
import org.mule.extension.salesforce.internal.service.dto.bulk.BatchInfoDTO;
import org.mule.extension.salesforce.internal.service.exception.InvalidFieldException;
import org.mule.extension.salesforce.internal.service.exception.InvalidRequestDataException;
import org.mule.extension.salesforce.internal.service.exception.UnableToRetrieveResponseException;
import org.mule.extension.salesforce.internal.service.lazystream.impl.LazyQueryResultInputStream;
import org.mule.extension.salesforce.internal.service.util.BulkApiUtil;
import org.mule.extension.salesforce.internal.service.util.SalesforceUtils;
import org.slf4j.Logger;

public class BatchServiceImpl extends DefaultConnectorService<SalesforceConfiguration, SOAPConnection>
    implements BatchService {

  /**
   * Charset name used to decode the HTTP response bodies of the job result endpoints.
   */
  public static final String UTF_8 = "UTF-8";
  private static final Logger logger = getLogger(BatchServiceImpl.class);

  /**
   * Used only by the two job result lookups, which call REST endpoints directly instead of going
   * through the BulkConnection.
   */
  private HttpClientService httpClientService;
  private BeanMapper beanMapper;

  {
    // Instance initializers run after super(config, connection) returns and before the rest of the
    // constructor body, so getConnection() here sees the connection the superclass constructor
    // received.
    httpClientService = getConnection().getHttpClientService();
    beanMapper = MapperFactory.dozerMapper();
  }

  public BatchServiceImpl(SalesforceConfiguration config, SOAPConnection connection) {
    super(config, connection);
  }

  /**
   * Serializes the record maps to a CSV stream and uploads it as a single batch of the given job.
   */
  private static BatchInfo createAndExecuteCSVBatchRequest(BulkConnection connection, final JobInfo jobInfo,
                                                           final List<Map<String, Object>> objects)
      throws AsyncApiException, UnsupportedEncodingException {
    InputStream input = BulkApiUtil.createCsvFromMap(objects);
    return connection.createBatchFromStream(jobInfo, input);
  }

  /**
   * JSON counterpart of the CSV path; the serializer's IOException propagates and callers turn it
   * into InvalidRequestDataException.
   */
  private static BatchInfo createAndExecuteJSONBatchRequest(BulkConnection connection, final JobInfo jobInfo,
                                                            final List<Map<String, Object>> objects)
      throws AsyncApiException, IOException {
    InputStream input = BulkApiUtil.createJsonFromMap(objects);
    return connection.createBatchFromStream(jobInfo, input);
  }

  private static BatchInfo createAndExecuteGeneralBatchRequest(BulkConnection connection, final JobInfo jobInfo,
                                                               final List<Map<String, Object>> objects,
                                                               Integer batchSobjectMaxDepth)
      throws AsyncApiException, InvalidRequestDataException {
    // Only the SObject path needs a depth limit, because nested maps are converted to SObjects;
    // the CSV and JSON paths never read it.
    if (batchSobjectMaxDepth == null) {
      throw new InvalidRequestDataException("Sobject Max Depth cannot be null for a general batch request.", new EmptyStackException());
    }
    // The batch request collects the converted SObjects, and completeRequest sends them and
    // returns the server's BatchInfo.
    BatchRequest batchRequest = connection.createBatch(jobInfo);
    batchRequest.addSObjects(SalesforceUtils.toAsyncSObjectList(objects, batchSobjectMaxDepth));
    return batchRequest.completeRequest();
  }

  @Override
  public List<BatchInfoDTO> createBatch(org.mule.extension.salesforce.api.bulk.JobInfo jobInfo,
                                        List<Map<String, Object>> objects,
                                        Map<String, Object> requestHeaders,
                                        Integer batchSobjectMaxDepth)
      throws AsyncApiException {
    // Headers must be a non-null map, although an empty one passes; they are applied before any
    // call on the bulk connection.
    checkRequestHeadersPreconditions(requestHeaders);
    checkJobInfoPreconditions(jobInfo);
    SalesforceUtils.addHeadersToBulkConnection(getBulkConnection(), requestHeaders);

    // The caller's job must already exist and carry its id and content type, because
    // executeBatchRequest picks the encoding from that content type.
    JobInfo jobInfoSF = beanMapper.map(jobInfo, JobInfo.class);
    BatchInfo batchInfo;
    try {
      batchInfo = executeBatchRequest(jobInfoSF, objects, batchSobjectMaxDepth);
    } catch (IOException e) {
      // IOException here comes from encoding the records, so it is reported as bad input rather
      // than as a transport failure.
      throw new InvalidRequestDataException("Invalid input data has been sent to salesforce.", e);
    }
    if (batchInfo != null) {
      return asList(beanMapper.map(batchInfo, BatchInfoDTO.class));
    } else {
      throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
    }
  }

  @Override
  public List<BatchInfoDTO> createBatchStream(org.mule.extension.salesforce.api.bulk.JobInfo jobInfo,
                                              InputStream stream,
                                              Map<String, Object> requestHeaders)
      throws AsyncApiException {
    checkRequestHeadersPreconditions(requestHeaders);
    checkJobInfoPreconditions(jobInfo);
    SalesforceUtils.addHeadersToBulkConnection(getBulkConnection(), requestHeaders);

    JobInfo jobInfoSF = beanMapper.map(jobInfo, JobInfo.class);
    BatchInfo batchInfo;
    // ZIP_XML and ZIP_CSV jobs need the zip upload call. Every other content type streams the
    // caller's bytes unchanged, so the stream must already be in the job's format.
    if (ContentType.ZIP_XML.equals(jobInfoSF.getContentType()) || ContentType.ZIP_CSV.equals(jobInfoSF.getContentType())) {
      batchInfo = getBulkConnection().createBatchFromZipStream(jobInfoSF, stream);
    } else {
      batchInfo = getBulkConnection().createBatchFromStream(jobInfoSF, stream);
    }
    if (batchInfo != null) {
      return asList(beanMapper.map(batchInfo, BatchInfoDTO.class));
    } else {
      throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
    }
  }

  /**
   * Creates a bulk insert job for the sObject type declared in {@code sObjectsType} and sends the records in
   * {@code objects} in one batch.
   *
   * @param sObjectsType The sObject type for which the bulk job is created.
   * @param objects      The records that must be inserted in salesforce.
   * @return A list that holds information about the created batch.
   */
  @Override
  public List<BatchInfoDTO> createBulk(String sObjectsType, List<Map<String, Object>> objects,
                                       Integer batchSobjectMaxDepth)
      throws UnableToRetrieveResponseException, InvalidRequestDataException, AsyncApiException {
    // Insert needs no external id field; only the upsert variant passes one.
    return createBatchAndCompleteRequest(sObjectsType, objects, OperationEnum.insert, null, batchSobjectMaxDepth);
  }

  @Override
  public List<BatchInfoDTO> updateBulk(String sObjectsType, List<Map<String, Object>> objects, Integer batchSobjectMaxDepth)
      throws UnableToRetrieveResponseException, InvalidRequestDataException, AsyncApiException {
    return createBatchAndCompleteRequest(sObjectsType, objects, OperationEnum.update, null, batchSobjectMaxDepth);
  }

  @Override
  public List<BatchInfoDTO> upsertBulk(String sObjectsType, String externalIdFieldName, List<Map<String, Object>> objects,
                                       Integer batchSobjectMaxDepth)
      throws UnableToRetrieveResponseException, InvalidRequestDataException, AsyncApiException {
    // The external id field name goes into the new job so that Salesforce can match existing
    // records during upsert.
    return createBatchAndCompleteRequest(sObjectsType, objects, OperationEnum.upsert, externalIdFieldName, batchSobjectMaxDepth);
  }

  @Override
  public List<BatchInfoDTO> hardDeleteBulk(String sObjectsType, List<Map<String, Object>> objects, Integer batchSobjectMaxDepth)
      throws UnableToRetrieveResponseException, InvalidRequestDataException, AsyncApiException {
    return createBatchAndCompleteRequest(sObjectsType, objects, OperationEnum.hardDelete, null, batchSobjectMaxDepth);
  }


  /**
   * Creates a new job on every call and sends all records in one batch, so N records produce one
   * job with one batch. The job returned by createJob, not the locally built one, is passed on, so
   * dispatch uses the content type the server reports.
   */
  private List<BatchInfoDTO> createBatchAndCompleteRequest(String sObjectsType, List<Map<String, Object>> objects,
                                                           OperationEnum operationType,
                                                           String externalIdFieldName, Integer batchSobjectMaxDepth)
      throws AsyncApiException {
    BatchInfo result;
    try {
      JobInfo jobInfo = getBulkConnection().createJob(createJobInfo(operationType, sObjectsType, externalIdFieldName,
                                                                    null, null));
      result = executeBatchRequest(jobInfo, objects, batchSobjectMaxDepth);

    } catch (IOException exc) {
      throw new InvalidRequestDataException("Invalid input data has been sent to salesforce.", exc);
    }
    if (result != null) {
      return asList(beanMapper.map(result, BatchInfoDTO.class));
    } else {
      throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
    }
  }

  private BatchInfo executeBatchRequest(JobInfo jobInfo, List<Map<String, Object>> objects, Integer batchSobjectMaxDepth)
      throws AsyncApiException, IOException {
    BatchInfo result;

    // CSV and JSON are tested explicitly. A null content type, or any other type such as XML,
    // falls through to the SObject path, which then requires batchSobjectMaxDepth.
    if (jobInfo.getContentType() != null && jobInfo.getContentType().equals(ContentType.CSV)) {
      result = createAndExecuteCSVBatchRequest(getBulkConnection(), jobInfo, objects);
    } else if (jobInfo.getContentType() != null && jobInfo.getContentType().equals(ContentType.JSON)) {
      result = createAndExecuteJSONBatchRequest(getBulkConnection(), jobInfo, objects);
    } else {
      result = createAndExecuteGeneralBatchRequest(getBulkConnection(), jobInfo, objects, batchSobjectMaxDepth);
    }
    return result;
  }

  @Override
  public List<BatchInfoDTO> createBatchForQuery(org.mule.extension.salesforce.api.bulk.JobInfo jobInfo, String query)
      throws AsyncApiException {
    checkJobInfoPreconditions(jobInfo);

    JobInfo jobInfoSF = beanMapper.map(jobInfo, JobInfo.class);
    // The SOQL text is encoded as UTF-8 and sent as the batch body, so the batch runs that query
    // under the given job.
    byte[] bytes = query.getBytes(Charsets.UTF_8);
    InputStream queryStream = new ByteArrayInputStream(bytes);
    BatchInfo batchForQuery = getBulkConnection().createBatchFromStream(jobInfoSF, queryStream);
    if (batchForQuery != null) {
      return asList(beanMapper.map(batchForQuery, BatchInfoDTO.class));
    } else {
      throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
    }
  }

  @Override
  public List<BatchResult> batchResult(org.mule.extension.salesforce.api.bulk.BatchInfo batchToRetrieve)
      throws UnableToRetrieveResponseException, AsyncApiException {
    // Batch info, batch id and job id are all checked, because the result lookup needs both ids.
    checkBatchInfoPreconditions(batchToRetrieve);
    checkBatchIdPreconditions(batchToRetrieve.getId());
    checkJobIdPreconditions(batchToRetrieve.getJobId());

    BatchResult batchResult = getBulkConnection().getBatchResult(batchToRetrieve.getJobId(), batchToRetrieve.getId());
    if (batchResult != null) {
      return asList(batchResult);
    } else {
      throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
    }
  }

  @Override
  public List<InputStream> batchResultStream(org.mule.extension.salesforce.api.bulk.BatchInfo batchToRetrieve,
                                             Map<String, Object> headers)
      throws AsyncApiException {
    checkBatchInfoPreconditions(batchToRetrieve);
    checkBatchIdPreconditions(batchToRetrieve.getId());
    checkJobIdPreconditions(batchToRetrieve.getJobId());
    // Headers are applied unchecked here; the result stream is returned as the single element of
    // the list.
    SalesforceUtils.addHeadersToBulkConnection(getBulkConnection(), headers);

    return asList(getBulkConnection().getBatchResultStream(batchToRetrieve.getJobId(), batchToRetrieve.getId()));
  }

  @Override
  public List<BatchInfoDTO> batchInfo(org.mule.extension.salesforce.api.bulk.BatchInfo batchInfo,
                                      org.mule.extension.salesforce.api.bulk.ContentType contentType)
      throws AsyncApiException {
    checkBatchInfoPreconditions(batchInfo);
    checkBatchIdPreconditions(batchInfo.getId());
    checkJobIdPreconditions(batchInfo.getJobId());

    // A missing content type defaults to XML. The API enum is bridged to the SDK enum by constant
    // name, so a name without an SDK counterpart makes valueOf throw IllegalArgumentException.
    org.mule.extension.salesforce.api.bulk.ContentType usedContentType =
        contentType != null ? contentType : org.mule.extension.salesforce.api.bulk.ContentType.XML;
    BatchInfo batchInfoSfResp =
        getBulkConnection().getBatchInfo(batchInfo.getJobId(), batchInfo.getId(), ContentType.valueOf(usedContentType.name()));
    if (batchInfoSfResp != null) {
      return asList(beanMapper.map(batchInfoSfResp, BatchInfoDTO.class));
    } else {
      throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
    }
  }

  @Override
  public List<InputStream> queryResultStream(org.mule.extension.salesforce.api.bulk.BatchInfo batchInfo,
                                             Map<String, Object> requestHeaders)
      throws AsyncApiException {
    // Only the batch info object is checked here, not its job or batch id.
    checkBatchInfoPreconditions(batchInfo);
    checkRequestHeadersPreconditions(requestHeaders);
    SalesforceUtils.addHeadersToBulkConnection(getBulkConnection(), requestHeaders);
    QueryResultList queryResultList = getBulkConnection().getQueryResultList(batchInfo.getJobId(), batchInfo.getId());
    if (queryResultList != null) {
      // Each id in the result list identifies one page of query results for this batch.
      String[] jobResultIds = queryResultList.getResult();
      logger.debug(format("SF queryResultStream for JobId[%s] BatchId[%s] - Pages[%s]", batchInfo.getJobId(),
                          batchInfo.getId(), jobResultIds.length));
      if (jobResultIds.length > 0) {
        // Each page is wrapped in a LazyQueryResultInputStream rather than downloaded here. The
        // SequenceInputStream then reads the pages in the server's order as one stream, so three
        // result ids give one stream covering page one, then two, then three.
        List<InputStream> inputStreams = new LinkedList<>();
        for (String jobResultId : jobResultIds) {
          inputStreams.add(new LazyQueryResultInputStream(getBulkConnection(), batchInfo.getJobId(), batchInfo.getId(),
                                                          jobResultId));
        }
        return asList(new SequenceInputStream(enumeration(inputStreams)));
      } else {
        // A batch with no result pages yields an empty list, not a list holding an empty stream.
        return Collections.emptyList();
      }
    } else {
      throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
    }
  }

  @Override
  public List<BatchInfoDTO> batchInfoList(String jobId)
      throws UnableToRetrieveResponseException, AsyncApiException {
    checkJobIdPreconditions(jobId);

    BatchInfoList batchInfoList = getBulkConnection().getBatchInfoList(jobId);
    if (batchInfoList != null) {
      // Every BatchInfo of the job is mapped in the order the server returned it.
      return Stream.of(batchInfoList.getBatchInfo()).map(batchInfo -> beanMapper.map(batchInfo, BatchInfoDTO.class))
          .collect(Collectors.toList());
    } else {
      throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
    }
  }

  @Override
  public List<JobSuccessfulRecordResult> getJobSuccessfullRecords(String id) throws IOException {
    // Delegates to the successful-results fetcher with the service's shared HTTP client.
    return getJobSuccessfulRecords(id, httpClientService);
  }

  @Override
  public List<JobFailedRecordResults> checkJobFailureV2(String id) throws IOException {
    // Delegates to the failed-results fetcher with the service's shared HTTP client.
    return getJobFailedRecords(id, httpClientService);
  }

  private List<JobFailedRecordResults> getJobFailedRecords(String id, HttpClientService httpClientService) throws IOException {
    // The URL is the endpoint's base URL followed by "/services/data/v", the connection's API
    // version, "/jobs/ingest/", the job id and "/failedResults/". The version is inserted as
    // returned, right after the "v".
    String url = computeBaseUrl(getConnection().getPartnerConnection().getConfig().getServiceEndpoint())
        + "/services/data/v" + getConnection().getApiVersion() + "/jobs/ingest/" + id + "/failedResults/";
    HttpUriRequest httpUriRequest = new HttpGet(url);
    // The whole response is read into memory as UTF-8 and split on "\n". Each line is parsed
    // independently, and header lines are dropped because the parser returns null for them.
    List<String> apiResult = asList(IOUtils.toString(httpClientService.send(httpUriRequest, null, "",
                                                                            getDefaultHttpHeaders(), null),
                                                     UTF_8).split("\n"));
    List<JobFailedRecordResults> results = new ArrayList<>();
    // The parser runs twice for each kept line, once for the null test and once for the value
    // added.
    apiResult.forEach(line -> {
      if (getFailedObjectFromString(line) != null) {
        results.add(getFailedObjectFromString(line));
      }
    });
    return results;
  }


  private List<JobSuccessfulRecordResult> getJobSuccessfulRecords(String id, HttpClientService httpClientService)
      throws IOException {
    // Same URL pattern as the failed-results lookup, ending in "/successfulResults/".
    String url = computeBaseUrl(getConnection().getPartnerConnection().getConfig().getServiceEndpoint())
        + "/services/data/v" + getConnection().getApiVersion() + "/jobs/ingest/" + id + "/successfulResults/";
    HttpUriRequest httpUriRequest = new HttpGet(url);
    // Body decoding and line splitting match the failed-results path, so the two lookups differ
    // only in endpoint and line parser.
    List<String> apiResult = asList(IOUtils.toString(httpClientService.send(httpUriRequest, null, "",
                                                                            getDefaultHttpHeaders(), null),
                                                     UTF_8).split("\n"));
    List<JobSuccessfulRecordResult> results = new ArrayList<>();
    apiResult.forEach(line -> {
      if (getSuccessfulObjectFromString(line) != null) {
        results.add(getSuccessfulObjectFromString(line));
      }
    });
    return results;
  }

  /**
   * Parses one CSV line of the successful-results body into an id and a created flag.
   */
  private JobSuccessfulRecordResult getSuccessfulObjectFromString(String line) {
    // A line whose first field starts with a quoted "sf_" is treated as the header and gives null.
    if (!line.startsWith("\"sf_"))//not header line
    {
      // Data lines are split on every comma and the quotes are stripped, so "\"001A\",\"true\""
      // gives id 001A and created true. Boolean.valueOf returns false for any text other than
      // "true", ignoring case.
      String[] strings = line.split(",");
      JobSuccessfulRecordResult jobSuccessfulRecordResult = new JobSuccessfulRecordResult();
      jobSuccessfulRecordResult.setId(strings[0].replace("\"", ""));
      jobSuccessfulRecordResult.setCreated(Boolean.valueOf(strings[1].replace("\"", "")));
      return jobSuccessfulRecordResult;
    }

    return null;
  }

  /**
   * Parses one CSV line of the failed-results body into a record id and an error message,
   * returning null for the header line.
   */
  private JobFailedRecordResults getFailedObjectFromString(String line) {
    if (!line.startsWith("\"sf_"))//not header line
    {
      // The lookahead splits only on commas that are followed by an even number of quotes up to
      // the end of the line, meaning commas outside quoted fields. For "\"001A\",\"Bad, value\""
      // this gives the id 001A and the message Bad, value, with the inner comma kept.
      String[] strings = line.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
      JobFailedRecordResults jobFailedRecordResults = new JobFailedRecordResults();
      jobFailedRecordResults.setId(strings[0].replace("\"", ""));
      // Only the first two columns are read; any further columns on the line are ignored.
      jobFailedRecordResults.setErrorMessage(strings[1].replace("\"", ""));
      return jobFailedRecordResults;
    }

    return null;
  }

  /**
   * The REST calls authenticate with the partner connection's current session id as a bearer
   * token, read fresh on each call.
   */
  private Map<String, String> getDefaultHttpHeaders() {
    HashMap<String, String> headers = new HashMap<>();
    headers.put("Content-Type", "application/json; charset=UTF-8");
    headers.put("Accept", "application/json");
    headers.put("Authorization", "Bearer " + getConnection().getPartnerConnection().getConfig().getSessionId());
    return headers;
  }

  /**
   * Looked up from the connection on every call rather than cached, so headers and calls always go
   * to the connection's current bulk session.
   */
  private BulkConnection getBulkConnection() {
    return getConnection().getBulkConnection();
  }

  /**
   * Rejects only null with a NullPointerException; an empty header map is accepted.
   */
  private void checkRequestHeadersPreconditions(Map<String, Object> requestHeaders) {
    requireNonNull(requestHeaders, "Request headers cannot be null.");
  }

  /**
   * StringUtils.isBlank rejects null, empty and whitespace-only ids alike, failing before any
   * remote call is made.
   */
  private void checkJobIdPreconditions(String jobId) {
    if (StringUtils.isBlank(jobId)) {
      throw new InvalidFieldException("Job's id for which you are trying to obtains batches can not be null or empty.");
    }
  }

  /**
   * Same blank rule as for job ids, applied to batch ids before a result or info lookup.
   */
  private void checkBatchIdPreconditions(String batchId) {
    if (StringUtils.isBlank(batchId)) {
      throw new InvalidFieldException("Batch Id can not be null or empty.");
    }
  }

  /**
   * Only null is rejected; the fields of the job info are not checked here.
   */
  private void checkJobInfoPreconditions(org.mule.extension.salesforce.api.bulk.JobInfo jobInfo) {
    if (jobInfo == null) {
      throw new InvalidFieldException("Job Info can not be null.");
    }
  }

  /**
   * Runs before the id checks, so those can read the batch's ids without hitting a
   * NullPointerException.
   */
  private void checkBatchInfoPreconditions(org.mule.extension.salesforce.api.bulk.BatchInfo batchInfo) {
    if (batchInfo == null) {
      throw new InvalidFieldException("Batch Info can not be null.");
    }
  }
}
