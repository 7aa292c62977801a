/*
 * Runs Salesforce bulk data operations in two styles that share one connection. Bulk API v1 work
 * (jobs, batches built from maps, streams or queries, batch info and results) goes through the
 * SOAP connection's BulkConnection. The sforce beans it returns are converted to connector DTOs by
 * a Dozer mapper, and a null reply becomes UnableToRetrieveResponseException. Bulk API 2.0 ingest
 * jobs are driven by plain HTTP calls to /jobs/ingest through the connection's HttpClientService,
 * each carrying the partner session id as a bearer token. createBulkV2 chains job creation, CSV
 * upload, the UploadComplete patch and a state read in that order.
 */
package org.mule.extension.salesforce.internal.service;

import com.google.common.base.Charsets;
import com.garletia.connectors.commons.template.service.DefaultConnectorService;
import com.sforce.async.AsyncApiException;
import com.sforce.async.BatchInfo;
import com.sforce.async.BatchInfoList;
import com.sforce.async.BatchRequest;
import com.sforce.async.BatchResult;
import com.sforce.async.BulkConnection;
import com.sforce.async.JobInfo;
import com.sforce.async.JobStateEnum;
import com.sforce.async.QueryResultList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONObject;
import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.bulk.BulkJobState;
import org.mule.extension.salesforce.api.bulk.BulkJobV2Result;
import org.mule.extension.salesforce.api.bulk.BulkV2OperationEnum;
import org.mule.extension.salesforce.api.bulk.ConcurrencyMode;
import org.mule.extension.salesforce.api.bulk.ContentType;
import org.mule.extension.salesforce.api.bulk.CreateJobRequest;
import org.mule.extension.salesforce.api.bulk.JobFailedRecordResults;
import org.mule.extension.salesforce.api.bulk.JobSuccessfulRecordResult;
import org.mule.extension.salesforce.api.bulk.OperationEnum;
import org.mule.extension.salesforce.internal.config.SalesforceConfiguration;
import org.mule.extension.salesforce.internal.connection.HttpClientService;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.error.SalesforceErrorType;
import org.mule.extension.salesforce.internal.mapping.BeanMapper;
import org.mule.extension.salesforce.internal.mapping.factory.MapperFactory;
import org.mule.extension.salesforce.internal.mapping.object.ObjectMap;
import org.mule.extension.salesforce.internal.service.dto.bulk.BatchInfoDTO;
import org.mule.extension.salesforce.internal.service.dto.bulk.JobInfoDTO;
import org.mule.extension.salesforce.internal.service.exception.InvalidFieldException;
import org.mule.extension.salesforce.internal.service.exception.InvalidRequestDataException;
import org.mule.extension.salesforce.internal.service.exception.UnableToRetrieveResponseException;
import org.mule.extension.salesforce.internal.service.lazystream.impl.LazyQueryResultInputStream;
import org.mule.extension.salesforce.internal.service.util.BulkApiUtil;
import org.mule.extension.salesforce.internal.service.util.SalesforceUtils;
import org.mule.runtime.core.api.util.IOUtils;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Built for one configuration and connection pair; the HTTP client and mapper are resolved once in
 * the constructor, while the BulkConnection is looked up again from the connection on every use.
 */
public class BulkServiceImpl extends DefaultConnectorService<SalesforceConfiguration, SOAPConnection> implements BulkService {

  /**
   * Charset name used both to decode every REST response body and to read the upload stream into a
   * string.
   */
  public static final String UTF_8 = "UTF-8";
  /**
   * Only used to log the number of result pages in queryResultStream, at debug level.
   */
  private static final Logger logger = LoggerFactory.getLogger(BulkServiceImpl.class);

  /**
   * Taken from the connection at construction; every Bulk API 2.0 request in this class is sent
   * through it, and some private helpers receive it as a parameter instead of reading the field.
   */
  private HttpClientService httpClientService;
  /**
   * Dozer mapper used in both directions: connector JobInfo to sforce JobInfo before a call, and
   * sforce JobInfo or BatchInfo to DTOs after it.
   */
  private BeanMapper beanMapper;

  public BulkServiceImpl(SalesforceConfiguration config, SOAPConnection connection) {
    super(config, connection);
    // getConnection() only works after the super call has stored the connection, so this line must
    // stay after it.
    this.httpClientService = getConnection().getHttpClientService();
    this.beanMapper = MapperFactory.dozerMapper();
  }

  /**
   * Method to create and execute a CSV BatchRequest.
   * 
   * @param connection the current BulkConnection.
   * @param jobInfo    the current JobInfo.
   * @param objects    the List of Maps with Objects to be created/updated.
   * @return the BatchInfo of the current BatchRequest.
   * @throws AsyncApiException Exception of type {@link AsyncApiException}.
   */
  private static BatchInfo createAndExecuteCSVBatchRequest(BulkConnection connection,
                                                           final JobInfo jobInfo,
                                                           final List<Map<String, Object>> objects)
      throws AsyncApiException {
    // The whole list of maps is turned into a CSV stream before anything is sent; if encoding
    // fails, no batch is created.
    InputStream input;
    try {
      input = BulkApiUtil.createCsvFromMap(objects);
    } catch (UnsupportedEncodingException e) {
      // The checked encoding error is rethrown as InvalidRequestDataException, so callers see a
      // connector request-data error rather than an IO error.
      throw new InvalidRequestDataException("Unable to parse the batch request!", e);
    }
    // The generated stream becomes the body of a new batch on the given job; the job's content
    // type must match CSV for the batch to be accepted.
    return connection.createBatchFromStream(jobInfo, input);
  }

  /**
   * Method to create and execute a JSON BatchRequest.
   * 
   * @param connection the current BulkConnection.
   * @param jobInfo    the current JobInfo.
   * @param objects    the List of Maps with Objects to be created/updated.
   * @return the BatchInfo of the current BatchRequest.
   * @throws AsyncApiException Exception of type {@link AsyncApiException}.
   */
  private static BatchInfo createAndExecuteJSONBatchRequest(BulkConnection connection,
                                                            final JobInfo jobInfo,
                                                            final List<Map<String, Object>> objects)
      throws AsyncApiException {
    InputStream input;
    try {
      // Same flow as the CSV variant, but the maps are serialized as JSON, and any IOException
      // from that step is wrapped in the same InvalidRequestDataException.
      input = BulkApiUtil.createJsonFromMap(objects);
    } catch (IOException e) {
      throw new InvalidRequestDataException("Unable to parse the batch request!", e);
    }
    return connection.createBatchFromStream(jobInfo, input);
  }

  /**
   * Method to create and execute a General BatchRequest.
   * 
   * @param connection the current BulkConnection.
   * @param jobInfo    the current JobInfo.
   * @param objects    the List of Maps with Objects to be created/updated.
   * @return the BatchInfo of the current BatchRequest.
   * @throws AsyncApiException Exception of type {@link AsyncApiException}.
   */
  private static BatchInfo createAndExecuteGeneralBatchRequest(BulkConnection connection,
                                                               final JobInfo jobInfo,
                                                               final List<Map<String, Object>> objects,
                                                               Integer batchSobjectMaxDepth)
      throws AsyncApiException {
    // A null depth is rejected before createBatch is called, so no request is opened on the job;
    // the EmptyStackException only serves as the wrapped cause.
    if (batchSobjectMaxDepth == null) {
      throw new InvalidRequestDataException("Sobject Max Depth cannot be null for a general batch request.",
                                            new EmptyStackException());
    }
    // Opens a BatchRequest bound to the job, adds all objects converted to async SObjects with
    // nesting cut at the given depth, and completeRequest sends it and returns the BatchInfo.
    BatchRequest batchRequest = connection.createBatch(jobInfo);
    batchRequest.addSObjects(SalesforceUtils.toAsyncSObjectList(objects, batchSobjectMaxDepth));
    return batchRequest.completeRequest();
  }

  @Override
  public JobInfoDTO createJob(OperationEnum operation, String type, CreateJobRequest createJobRequest,
                              RequestHeaders requestHeaders)
      throws AsyncApiException {
    // The job bean is built from the operation, object type and request options before any network
    // call.
    JobInfo jobInfo = BulkApiUtil.createJobInfo(operation, type, createJobRequest);
    // Headers are attached to the shared BulkConnection before createJob so that they go out with
    // this request; they stay on that connection for later calls too.
    SalesforceUtils.addHeadersToBulkConnection(getBulkConnection(), requestHeaders.getHeaders());
    JobInfo createJobResult = getBulkConnection().createJob(jobInfo);
    // The job Salesforce returns, including its id and state, is mapped to a DTO; the id is what
    // closeJob, abortJob and the batch methods later need.
    return beanMapper.map(createJobResult, JobInfoDTO.class);
  }

  @Override
  public JobInfoDTO closeJob(String jobId) throws AsyncApiException {
    // A blank id fails fast with InvalidFieldException instead of sending a request; a null reply
    // from closeJob is reported as UnableToRetrieveResponseException.
    checkJobIdPreconditions(jobId);
    JobInfo jobInfo = getBulkConnection().closeJob(jobId);
    if (jobInfo != null) {
      return beanMapper.map(jobInfo, JobInfoDTO.class);
    } else {
      throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
    }
  }

  @Override
  public JobInfoDTO abortJob(String jobId) throws AsyncApiException {
    // Same checks as closeJob; only the remote call differs, and it ends the job as aborted.
    checkJobIdPreconditions(jobId);
    JobInfo jobInfo = getBulkConnection().abortJob(jobId);
    if (jobInfo != null) {
      return beanMapper.map(jobInfo, JobInfoDTO.class);
    } else {
      throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
    }
  }

  @Override
  public JobInfoDTO jobInfo(String jobId, ContentType contentType) throws AsyncApiException {
    checkJobIdPreconditions(jobId);
    // The connector ContentType is mapped to the sforce enum by its string form, for example CSV
    // to ContentType.CSV; a null content type is passed on as null.
    JobInfo jobInfoResult = getBulkConnection().getJobStatus(jobId,
                                                             (contentType != null) ? com.sforce.async.ContentType
                                                                 .valueOf(contentType.toString()) : null);
    return beanMapper.map(jobInfoResult, JobInfoDTO.class);
  }

  /**
   * Only null is rejected; an empty header map passes and simply adds no headers.
   */
  private void checkRequestHeadersPreconditions(Map<String, Object> requestHeaders) {
    Objects.requireNonNull(requestHeaders, "Request headers cannot be null.");
  }

  /**
   * isBlank rejects null, "" and whitespace such as "   ", so every job id sent in the v1 calls
   * that run this check has at least one visible character.
   */
  private void checkJobIdPreconditions(String jobId) {
    if (StringUtils.isBlank(jobId)) {
      throw new InvalidFieldException("Job's id for which you are trying to obtains batches can not be null or empty.");
    }
  }

  private void checkBatchIdPreconditions(String batchId) {
    if (StringUtils.isBlank(batchId)) {
      throw new InvalidFieldException("Batch Id can not be null or empty.");
    }
  }

  /**
   * Guards the mapping step: a null job would otherwise reach beanMapper and the batch dispatch.
   */
  private void checkJobInfoPreconditions(org.mule.extension.salesforce.api.bulk.JobInfo jobInfo) {
    if (jobInfo == null) {
      throw new InvalidFieldException("Job Info can not be null.");
    }
  }

  /**
   * Runs before getId() and getJobId() are read, so a null batch fails with InvalidFieldException
   * and not a NullPointerException.
   */
  private void checkBatchInfoPreconditions(org.mule.extension.salesforce.api.bulk.BatchInfo batchInfo) {
    if (batchInfo == null) {
      throw new InvalidFieldException("Batch Info can not be null.");
    }
  }

  /**
   * Checks run in order: headers, then job; then headers are applied, the connector job is mapped
   * to the sforce bean, and executeBatchRequest picks CSV, JSON or general format from the job's
   * content type.
   */
  @Override
  public BatchInfoDTO createBatch(org.mule.extension.salesforce.api.bulk.JobInfo jobInfo, List<Map<String, Object>> objects,
                                  Map<String, Object> requestHeaders, Integer batchSobjectMaxDepth)
      throws AsyncApiException {

    checkRequestHeadersPreconditions(requestHeaders);
    checkJobInfoPreconditions(jobInfo);
    SalesforceUtils.addHeadersToBulkConnection(getBulkConnection(), requestHeaders);
    JobInfo jobInfoSF = beanMapper.map(jobInfo, JobInfo.class);
    BatchInfo batchInfo = executeBatchRequest(jobInfoSF, objects, batchSobjectMaxDepth);
    if (batchInfo != null) {
      return beanMapper.map(batchInfo, BatchInfoDTO.class);
    } else {
      throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
    }
  }

  /**
   * Same preconditions and header handling as createBatch, but the caller's stream is sent as-is
   * instead of being built from maps.
   */
  @Override
  public BatchInfoDTO createBatchStream(org.mule.extension.salesforce.api.bulk.JobInfo jobInfo, InputStream stream,
                                        Map<String, Object> requestHeaders)
      throws AsyncApiException {

    checkRequestHeadersPreconditions(requestHeaders);
    checkJobInfoPreconditions(jobInfo);
    SalesforceUtils.addHeadersToBulkConnection(getBulkConnection(), requestHeaders);
    JobInfo jobInfoSF = beanMapper.map(jobInfo, JobInfo.class);

    final BatchInfo batchInfo;
    // Only ZIP_XML and ZIP_CSV use the zip upload; any other content type, including null
    // (equals(null) is false), falls through to the plain stream upload.
    if (com.sforce.async.ContentType.ZIP_XML.equals(jobInfoSF.getContentType())
        || com.sforce.async.ContentType.ZIP_CSV.equals(jobInfoSF.getContentType())) {
      batchInfo = getBulkConnection().createBatchFromZipStream(jobInfoSF, stream);
    } else {
      batchInfo = getBulkConnection().createBatchFromStream(jobInfoSF, stream);
    }
    if (batchInfo != null) {
      return beanMapper.map(batchInfo, BatchInfoDTO.class);
    } else {
      throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
    }
  }

  /**
   * Insert shortcut: opens a new job on the type and sends the objects as a single batch; the job
   * is not closed here.
   */
  @Override
  public BatchInfoDTO createBulk(String sObjectsType, List<Map<String, Object>> objects, Integer batchSobjectMaxDepth)
      throws AsyncApiException {
    return createBatchAndCompleteRequest(sObjectsType, objects, OperationEnum.insert, null, batchSobjectMaxDepth);
  }

  @Override
  public BatchInfoDTO updateBulk(String sObjectsType, List<Map<String, Object>> objects, Integer batchSobjectMaxDepth)
      throws AsyncApiException {
    // Update shortcut; same path as insert with OperationEnum.update and no external id field.
    return createBatchAndCompleteRequest(sObjectsType, objects, OperationEnum.update, null, batchSobjectMaxDepth);
  }

  @Override
  public BatchInfoDTO upsertBulk(String sObjectsType, String externalIdFieldName, List<Map<String, Object>> objects,
                                 Integer batchSobjectMaxDepth)
      throws AsyncApiException {
    // Upsert is the only shortcut that passes an external id field name, which is set on the
    // created job so Salesforce can match records.
    return createBatchAndCompleteRequest(sObjectsType, objects, OperationEnum.upsert, externalIdFieldName, batchSobjectMaxDepth);
  }

  @Override
  public BatchInfoDTO hardDeleteBulk(String sObjectsType, List<Map<String, Object>> objects, Integer batchSobjectMaxDepth)
      throws AsyncApiException {
    // Hard delete shortcut; the objects are expected to identify the records to remove, as in the
    // other batch paths.
    return createBatchAndCompleteRequest(sObjectsType, objects, OperationEnum.hardDelete, null, batchSobjectMaxDepth);
  }

  private BatchInfoDTO createBatchAndCompleteRequest(String sObjectsType, List<Map<String, Object>> objects,
                                                     OperationEnum operationType, String externalIdFieldName,
                                                     Integer batchSobjectMaxDepth)
      throws AsyncApiException {

    // The job is created first and its returned JobInfo, not the locally built one, decides the
    // batch format: a CSV or JSON job takes the stream paths, anything else needs
    // batchSobjectMaxDepth.
    JobInfo jobInfo = getBulkConnection().createJob(BulkApiUtil.createJobInfo(operationType, sObjectsType,
                                                                              externalIdFieldName, null, null));
    BatchInfo result = executeBatchRequest(jobInfo, objects, batchSobjectMaxDepth);
    if (result != null) {
      return beanMapper.map(result, BatchInfoDTO.class);
    } else {
      throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
    }
  }

  /**
   * Method that dispatches the batch execution request DIRECTLY to the Salesforce API.
   * 
   * @param jobInfo            the current JobInfo.
   * @param objects            the List of Maps with Objects to be created/updated/upserted.
   * @param batchSobjectMaxDepth the max depth of an object hierarchy, considering the main parent one child should be set to 1 and
   *                             this applies only to General batch requests.
   * @return the BatchInfo of the current BatchRequest.
   * @throws AsyncApiException Exception of type {@link AsyncApiException}.
   */
  private BatchInfo executeBatchRequest(JobInfo jobInfo, List<Map<String, Object>> objects,
                                        Integer batchSobjectMaxDepth) throws AsyncApiException {
    // Dispatches on the job's content type: CSV goes to the CSV stream path, JSON to the JSON
    // stream path, and null or any other value, such as XML, goes to the general SObject request.
    BatchInfo result;
    // The null check comes first so a job with no content type reaches the general branch instead
    // of throwing on equals.
    if ((jobInfo.getContentType() != null) && (jobInfo.getContentType().equals(com.sforce.async.ContentType.CSV))) {
      result = createAndExecuteCSVBatchRequest(getBulkConnection(), jobInfo, objects);
    } else if ((jobInfo.getContentType() != null) && (jobInfo.getContentType().equals(com.sforce.async.ContentType.JSON))) {
      result = createAndExecuteJSONBatchRequest(getBulkConnection(), jobInfo, objects);
    } else {
      result = createAndExecuteGeneralBatchRequest(getBulkConnection(), jobInfo, objects, batchSobjectMaxDepth);
    }
    return result;
  }

  @Override
  public BatchInfoDTO createBatchForQuery(org.mule.extension.salesforce.api.bulk.JobInfo jobInfo, String query)
      throws AsyncApiException {
    checkJobInfoPreconditions(jobInfo);
    JobInfo jobInfoSF = beanMapper.map(jobInfo, JobInfo.class);
    // The query text becomes the batch body as UTF-8 bytes, so a query containing non-ASCII
    // literals keeps its characters.
    byte[] bytes = query.getBytes(Charsets.UTF_8);
    InputStream queryStream = new ByteArrayInputStream(bytes);
    BatchInfo batchForQuery = getBulkConnection().createBatchFromStream(jobInfoSF, queryStream);
    if (batchForQuery != null) {
      return beanMapper.map(batchForQuery, BatchInfoDTO.class);
    } else {
      throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
    }
  }

  @Override
  public BatchResult batchResult(org.mule.extension.salesforce.api.bulk.BatchInfo batchToRetrieve,
                                 ContentType contentType)
      throws AsyncApiException {
    // Order matters: the batch is checked for null before its id and job id are read and checked
    // for blank.
    checkBatchInfoPreconditions(batchToRetrieve);
    checkBatchIdPreconditions(batchToRetrieve.getId());
    checkJobIdPreconditions(batchToRetrieve.getJobId());
    // A null content type is passed through; otherwise the connector enum is converted by its
    // string form.
    BatchResult batchResult = getBulkConnection()
        .getBatchResult(batchToRetrieve.getJobId(), batchToRetrieve.getId(),
                        (contentType != null) ? com.sforce.async.ContentType.valueOf(contentType.toString()) : null);
    if (batchResult != null) {
      return batchResult;
    } else {
      throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
    }
  }

  @Override
  public InputStream batchResultStream(org.mule.extension.salesforce.api.bulk.BatchInfo batchToRetrieve,
                                       Map<String, Object> headers)
      throws AsyncApiException {

    // Same three checks as batchResult; unlike that method, no content type is involved and the
    // raw result stream is returned to the caller.
    checkBatchInfoPreconditions(batchToRetrieve);
    checkBatchIdPreconditions(batchToRetrieve.getId());
    checkJobIdPreconditions(batchToRetrieve.getJobId());

    // Headers are added to the shared BulkConnection before the result request so they apply to
    // it.
    SalesforceUtils.addHeadersToBulkConnection(getBulkConnection(), headers);

    return getBulkConnection().getBatchResultStream(batchToRetrieve.getJobId(), batchToRetrieve.getId());
  }

  @Override
  public BatchInfoDTO batchInfo(org.mule.extension.salesforce.api.bulk.BatchInfo batchInfo, ContentType contentType)
      throws AsyncApiException {
    checkBatchInfoPreconditions(batchInfo);
    checkBatchIdPreconditions(batchInfo.getId());
    checkJobIdPreconditions(batchInfo.getJobId());
    // Defaults to XML when no content type is given, so getBatchInfo always receives a non-null
    // type; here the conversion uses name() rather than toString().
    ContentType usedContentType = (contentType != null) ? contentType : ContentType.XML;
    BatchInfo batchInfoSfResp =
        getBulkConnection().getBatchInfo(batchInfo.getJobId(), batchInfo.getId(),
                                         com.sforce.async.ContentType.valueOf(usedContentType.name()));
    if (batchInfoSfResp != null) {
      return beanMapper.map(batchInfoSfResp, BatchInfoDTO.class);
    } else {
      throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
    }
  }

  @Override
  public InputStream queryResultStream(org.mule.extension.salesforce.api.bulk.BatchInfo batchInfo,
                                       Map<String, Object> requestHeaders)
      throws AsyncApiException {

    checkBatchInfoPreconditions(batchInfo);
    // Unlike batchResultStream, only the batch object is checked here; its ids are not tested for
    // blank before the request.
    checkRequestHeadersPreconditions(requestHeaders);
    SalesforceUtils.addHeadersToBulkConnection(getBulkConnection(), requestHeaders);

    // Each entry in the returned list is the id of one result set produced by the query batch.
    QueryResultList queryResultList = getBulkConnection().getQueryResultList(batchInfo.getJobId(), batchInfo.getId());
    if (queryResultList != null) {

      final String[] jobResultIds = queryResultList.getResult();
      logger.debug(String.format("SF queryResultStream for JobId[%s] BatchId[%s] - Pages[%s]",
                                 batchInfo.getJobId(), batchInfo.getId(), jobResultIds.length));
      if (jobResultIds.length > 0) {

        // One LazyQueryResultInputStream per result id; SequenceInputStream reads them one after
        // another, so for ids r1, r2, r3 the caller sees r1's data, then r2's, then r3's as a
        // single stream.
        final List<InputStream> inputStreams = new LinkedList<>();
        for (String jobResultId : jobResultIds) {
          inputStreams
              .add(new LazyQueryResultInputStream(getBulkConnection(), batchInfo.getJobId(), batchInfo.getId(), jobResultId));
        }
        return new SequenceInputStream(Collections.enumeration(inputStreams));
      } else {
        // With zero result ids the method returns null rather than an empty stream, so callers
        // must handle a null result.
        return null;
      }
    } else {
      throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
    }
  }

  @Override
  public List<BatchInfoDTO> batchInfoList(String jobId, ContentType contentType)
      throws UnableToRetrieveResponseException, AsyncApiException {
    checkJobIdPreconditions(jobId);
    BatchInfoList batchInfoList = getBulkConnection()
        .getBatchInfoList(jobId, contentType != null ? com.sforce.async.ContentType.valueOf(contentType.toString()) : null);
    if (batchInfoList != null) {
      // The array of BatchInfo is mapped element by element, keeping Salesforce's order in the
      // returned list.
      return Stream.of(batchInfoList.getBatchInfo())
          .map(batchInfo -> beanMapper.map(batchInfo, BatchInfoDTO.class))
          .collect(Collectors.toList());
    } else {
      throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
    }
  }

  @Override
  public BulkJobState createBulkV2(String type, InputStream records, BulkV2OperationEnum bulkType,
                                   String lineEnding, String columnDelimiter, ContentType contentType, String externalIdFieldName)
      throws IOException {
    // Any content type other than CSV is rejected before a job is created, so nothing is left open
    // on Salesforce.
    if (!contentType.equals(ContentType.CSV)) {
      throw new InvalidFieldException("The only content type supported is CSV");
    }
    // The steps must run in this order: the job id from creation is needed by the upload, and the
    // UploadComplete patch must follow the upload so Salesforce processes the data that was sent.
    String id = createBulkJob(httpClientService, type, bulkType, lineEnding, columnDelimiter, contentType, externalIdFieldName);
    uploadData(httpClientService, records, id);
    closeJobV2(id, httpClientService);
    // The state is read right after closing, so it reflects the job as queued or in progress, not
    // necessarily finished; callers can poll getBulkV2State with the job id.
    String json = getJobState(id, httpClientService);
    if (json != null) {
      // mapJsonToBulkJobState throws ModuleException if the state carries an error message, so a
      // failed job surfaces as an exception.
      return mapJsonToBulkJobState(json);
    } else {
      throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
    }
  }

  @Override
  public BulkJobState getBulkV2State(String id) throws IOException {

    // Reads the current state of an existing job by id; unlike createBulkV2, a null body here is
    // reported as ModuleException with UNKNOWN.
    String json = getJobState(id, this.httpClientService);
    if (json != null) {
      return mapJsonToBulkJobState(json);
    } else {
      throw new ModuleException("Something went wrong while sending data to Salesforce", SalesforceErrorType.UNKNOWN);
    }
  }

  @Override
  public List<JobSuccessfulRecordResult> getJobSuccessfullRecords(String id) throws IOException {
    return getJobSuccessfulRecords(id, this.httpClientService);
  }

  @Override
  public List<JobFailedRecordResults> checkJobFailureV2(String id) throws IOException {
    return getJobFailedRecords(id, this.httpClientService);
  }

  private List<JobFailedRecordResults> getJobFailedRecords(String id, HttpClientService httpClientService) throws IOException {

    // FALSE selects the /failedResults/ endpoint; a null response stream is treated as no failed
    // records.
    InputStream responseStream = getJobRecordsResults(id, httpClientService, Boolean.FALSE);
    if (responseStream == null) {
      return Collections.emptyList();
    }

    // The whole CSV response is loaded into memory; the column delimiter is taken from the content
    // itself rather than from the job settings.
    String fullApiResponse = IOUtils.toString(responseStream, Charset.forName(UTF_8));
    String csvColumnDelimiter = BulkApiUtil.resolveV2JobColumnDelimiter(fullApiResponse);

    // Java's split drops trailing empty strings, so a body such as "a\nb\n" yields two lines, not
    // three.
    List<String> responseCsvLines = Arrays.asList(fullApiResponse.split("\n"));

    List<JobFailedRecordResults> results = new ArrayList<>();
    // Each line is parsed on its own, and lines for which the parser returns null are left out of
    // the result.
    responseCsvLines.forEach(line -> {
      JobFailedRecordResults jobFailedRecordResults = BulkApiUtil.getJobFailedRecordResult(line, csvColumnDelimiter);
      if (jobFailedRecordResults != null) {
        results.add(jobFailedRecordResults);
      }
    });
    return results;
  }

  private List<JobSuccessfulRecordResult> getJobSuccessfulRecords(String id, HttpClientService httpClientService)
      throws IOException {

    // TRUE selects /successfulResults/; the rest mirrors getJobFailedRecords, with the same
    // delimiter detection, line split and null filtering.
    InputStream is = getJobRecordsResults(id, httpClientService, Boolean.TRUE);
    if (is == null) {
      return Collections.emptyList();
    }

    String fullApiResponse = IOUtils.toString(is, Charset.forName(UTF_8));
    String csvColumnDelimiter = BulkApiUtil.resolveV2JobColumnDelimiter(fullApiResponse);

    List<String> responseCsvLines = Arrays.asList(fullApiResponse.split("\n"));

    List<JobSuccessfulRecordResult> results = new ArrayList<>();
    responseCsvLines.forEach(line -> {
      JobSuccessfulRecordResult jobSuccessfulRecordResult = BulkApiUtil.getJobSuccessfulRecordResult(line, csvColumnDelimiter);
      if (jobSuccessfulRecordResult != null) {
        results.add(jobSuccessfulRecordResult);
      }
    });

    return results;
  }

  private InputStream getJobRecordsResults(String id, HttpClientService httpClientService, boolean successfulRecords)
      throws IOException {

    // The boolean picks the path suffix, giving for example
    // {base}/services/data/v{apiVersion}/jobs/ingest/{id}/failedResults/.
    String recordsTypePath = successfulRecords ? "/successfulResults/" : "/failedResults/";
    String url = SalesforceUtils.computeBaseUrl(getConnection().getPartnerConnection().getConfig().getServiceEndpoint()) +
        "/services/data/v" + getConnection().getApiVersion() + "/jobs/ingest/" + id + recordsTypePath;
    HttpUriRequest httpUriRequest = new HttpGet(url);
    // GET with an empty body and the default JSON headers; the raw response stream is returned
    // without reading it.
    return httpClientService.send(httpUriRequest, null, "", getDefaultHttpHeaders(), null);
  }

  private String getJobState(String id, HttpClientService httpClientService) throws IOException {
    // The job endpoint is built from the partner connection's service endpoint and the
    // connection's API version, the same way as in every other v2 helper.
    String endpoint = SalesforceUtils.computeBaseUrl(getConnection().getPartnerConnection().getConfig().getServiceEndpoint()) +
        "/services/data/v" + getConnection().getApiVersion() + "/jobs/ingest/" + id;
    HttpUriRequest request = new HttpGet(endpoint);
    // The response stream is fully read and decoded as UTF-8 before returning the JSON text.
    return org.apache.commons.io.IOUtils.toString(httpClientService.send(request, null, "", getDefaultHttpHeaders(), null),
                                                  UTF_8);
  }

  private void closeJobV2(String id, HttpClientService httpClientService) throws IOException {
    String endpoint = SalesforceUtils.computeBaseUrl(getConnection().getPartnerConnection().getConfig().getServiceEndpoint()) +
        "/services/data/v" + getConnection().getApiVersion() + "/jobs/ingest/" + id;
    JSONObject jsonObject = new JSONObject();
    // Setting the state to UploadComplete tells Salesforce that all data for the job has been sent
    // and processing can start.
    jsonObject.put("state", JobStateEnum.UploadComplete);
    HttpUriRequest httpUriRequest = new HttpPatch(endpoint);
    // The response of the PATCH is not read; a failure would have to come from send itself.
    httpClientService.send(httpUriRequest, null, jsonObject.toString(), getDefaultHttpHeaders(), null);
  }

  private void uploadData(HttpClientService httpClientService, InputStream objects, String id) throws IOException {
    String endpoint = SalesforceUtils.computeBaseUrl(getConnection().getPartnerConnection().getConfig().getServiceEndpoint()) +
        "/services/data/v" + getConnection().getApiVersion() + "/jobs/ingest/" + id + "/batches";
    Map<String, String> headers = getDefaultHttpHeaders();
    // Replacing Content-Type in the fresh default map switches this one request to text/csv
    // without affecting other requests.
    headers.put("Content-Type", "text/csv");

    HttpUriRequest httpPut = new HttpPut(endpoint);
    // The whole input stream is read into a UTF-8 string and sent as the PUT body, so the full CSV
    // is held in memory.
    httpClientService.send(httpPut, null, org.apache.commons.io.IOUtils.toString(objects, UTF_8), headers, null);
  }

  private String createBulkJob(HttpClientService httpClientService, String type, BulkV2OperationEnum bulkV2OperationEnum,
                               String lineEnding, String columnDelimiter, ContentType contentType, String externalIdFieldName)
      throws IOException {
    String endpoint = SalesforceUtils.computeBaseUrl(getConnection().getPartnerConnection().getConfig().getServiceEndpoint()) +
        "/services/data/v" + getConnection().getApiVersion() + "/jobs/ingest/";
    // The job definition JSON is built first and sent as the POST body to the collection endpoint.
    String data = getJobInfoRequest(type, bulkV2OperationEnum, lineEnding, columnDelimiter, contentType, externalIdFieldName)
        .toString();
    HttpUriRequest request = new HttpPost(endpoint);
    String response =
        org.apache.commons.io.IOUtils.toString(httpClientService.send(request, null, data, getDefaultHttpHeaders(), null),
                                               UTF_8);
    // The "id" field of the response JSON is the new job's id, and the following upload, close and
    // state calls all use it.
    JSONObject jsonObject = new JSONObject(response);
    return (String) jsonObject.get("id");
  }

  private Map<String, String> getDefaultHttpHeaders() {
    // A new map on each call, so callers can add or override entries without changing the headers
    // of other requests.
    HashMap<String, String> headers = new HashMap<>();
    headers.put("Content-Type", "application/json; charset=UTF-8");
    headers.put("Accept", "application/json");
    // The partner connection's session id is sent as a bearer token, so the v2 calls share the
    // SOAP login's session.
    headers.put("Authorization", "Bearer " + getConnection().getPartnerConnection().getConfig().getSessionId());
    return headers;
  }

  private JSONObject getJobInfoRequest(String type, BulkV2OperationEnum bulkV2OperationEnum,
                                       String lineEnding, String columnDelimiter, ContentType contentType,
                                       String externalIdFieldName) {
    JSONObject content = new JSONObject();
    // With org.json, putting a null value removes the key, so a null externalIdFieldName or
    // lineEnding is left out of the request instead of being sent as null.
    content.put("object", type);
    content.put("columnDelimiter", columnDelimiter);
    content.put("operation", bulkV2OperationEnum.toString());
    content.put("lineEnding", lineEnding);
    // The content type enum is stored directly; after createBulkV2's check it is always CSV.
    content.put("contentType", contentType);
    content.put("externalIdFieldName", externalIdFieldName);
    return content;
  }

  private BulkConnection getBulkConnection() {
    // Read from the connection on each call rather than cached in a field.
    return getConnection().getBulkConnection();
  }

  @Override
  public String deleteJob(String id) throws IOException {
    String endpoint = SalesforceUtils.computeBaseUrl(getConnection().getPartnerConnection().getConfig().getServiceEndpoint()) +
        "/services/data/v" + getConnection().getApiVersion() + "/jobs/ingest/" + id;
    // The DELETE targets the same job URL used for state reads and patches.
    HttpUriRequest request = new HttpDelete(endpoint);

    InputStream result = httpClientService.send(request, null, "", getDefaultHttpHeaders(), null);
    // Returns "Deleted" when send yields no response stream and null otherwise.
    if (result == null)
      return "Deleted";
    else
      return null;
  }

  @Override
  public BulkJobState abortJobV2(String id) throws IOException {
    String endpoint = SalesforceUtils.computeBaseUrl(getConnection().getPartnerConnection().getConfig().getServiceEndpoint()) +
        "/services/data/v" + getConnection().getApiVersion() + "/jobs/ingest/" + id;
    HttpUriRequest request = new HttpPatch(endpoint);
    JSONObject jsonObject = new JSONObject();
    // Aborting is a PATCH that sets the job state to Aborted on the job URL.
    jsonObject.put("state", "Aborted");

    String jsonResponse =
        org.apache.commons.io.IOUtils.toString(httpClientService.send(request, null, jsonObject.toString(),
                                                                      getDefaultHttpHeaders(), null),
                                               UTF_8);
    // The updated job returned by Salesforce is mapped; an error message in it becomes a
    // ModuleException.
    return mapJsonToBulkJobState(jsonResponse);
  }

  @Override
  public List<BulkJobV2Result> getAllJobsV2(ConcurrencyMode concurrencyMode, Boolean isPkChunkingEnabled) throws IOException {
    // Lists all ingest jobs; the collection URL has no trailing slash, unlike the job creation
    // endpoint.
    String endpoint =
        SalesforceUtils.computeBaseUrl(getConnection().getPartnerConnection().getConfig().getServiceEndpoint()) +
            "/services/data/v" + getConnection().getApiVersion() + "/jobs/ingest";
    HttpUriRequest httpUriRequest = new HttpGet(endpoint);

    return getAllJobsResult(httpUriRequest, concurrencyMode, isPkChunkingEnabled);
  }

  private List<BulkJobV2Result> getAllJobsResult(HttpUriRequest httpUriRequest, ConcurrencyMode concurrencyMode,
                                                 Boolean isChunkingEnabled)
      throws IOException {
    // The base URL is kept so the relative nextRecordsUrl of later pages can be made absolute.
    String baseUrl = SalesforceUtils.computeBaseUrl(getConnection().getPartnerConnection().getConfig().getServiceEndpoint());
    List<BulkJobV2Result> result = new ArrayList<>();
    // The concurrency mode and chunking flag are sent as request headers; String.valueOf turns a
    // null flag into the text "null".
    String jsonResponse = org.apache.commons.io.IOUtils.toString(httpClientService.send(httpUriRequest, null, "",
                                                                                        getAllJobsHeaderMap(concurrencyMode
                                                                                            .toString(),
                                                                                                            String
                                                                                                                .valueOf(isChunkingEnabled)),
                                                                                        null),
                                                                 UTF_8);
    JSONObject jsonObject = new JSONObject(jsonResponse);
    addResultsFromResponse(result, jsonObject);
    // the remaining pages are fetched only when the first response is not the last one
    if (!jsonObject.optBoolean("done", true)) {
      String nextItemsUrl = baseUrl + jsonObject.getString("nextRecordsUrl");
      iterateThroughPages(result, nextItemsUrl, baseUrl);
    }
    return result;
  }

  private void addResultsFromResponse(List<BulkJobV2Result> results, JSONObject jsonObject) {
    // The "records" array is expected in every page; each element is serialized back to JSON text
    // and mapped into a BulkJobV2Result, appended in page order.
    JSONArray response = (JSONArray) jsonObject.get("records");
    for (int idx = 0; idx < response.length(); idx++) {
      results.add(ObjectMap.mapJsonToObject(response.getJSONObject(idx).toString(), BulkJobV2Result.class));
    }
  }

  private Map<String, String> getAllJobsHeaderMap(String concurrencyMode, String isChunkingEnabled) {
    // Starts from the default JSON and bearer headers and adds the two listing filters on top.
    Map<String, String> headers = getDefaultHttpHeaders();
    headers.put("concurrencyMode", concurrencyMode);
    headers.put("isPkChunkingEnabled", isChunkingEnabled);
    return headers;
  }

  private void iterateThroughPages(List<BulkJobV2Result> results, String nextItemsUrl, String baseUrl)
      throws IOException {
    String urlToCall = nextItemsUrl;
    JSONObject jsonObject;
    // Fetches a page, appends its records, and follows nextRecordsUrl while "done" is false; later
    // pages are requested with the default headers only, without the listing filter headers.
    do {
      HttpUriRequest httpUriRequest = new HttpGet(urlToCall);
      String jsonResponse =
          org.apache.commons.io.IOUtils.toString(httpClientService.send(httpUriRequest, null, "", getDefaultHttpHeaders(),
                                                                        null),
                                                 UTF_8);

      jsonObject = new JSONObject(jsonResponse);
      addResultsFromResponse(results, jsonObject);
      if (!(Boolean) jsonObject.get("done")) {
        // nextRecordsUrl is relative, so baseUrl is prefixed, for example {base} +
        // /services/data/.../jobs/ingest?queryLocator=... gives the next request URL.
        urlToCall = baseUrl + jsonObject.get("nextRecordsUrl");
      }
    } while (!(Boolean) jsonObject.get("done"));
  }

  private BulkJobState mapJsonToBulkJobState(String jsonBulkJobState) {
    // Maps the job JSON to BulkJobState; a non-blank errorMessage is turned into a ModuleException
    // with UNKNOWN, so callers only receive states with no error message.
    BulkJobState bulkJobState = ObjectMap.mapJsonToObject(jsonBulkJobState, BulkJobState.class);
    if (StringUtils.isNotBlank(bulkJobState.getErrorMessage())) {
      throw new ModuleException(bulkJobState.getErrorMessage(), SalesforceErrorType.UNKNOWN);
    }
    return bulkJobState;
  }
}
