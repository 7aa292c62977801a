package org.mule.extension.salesforce.internal.service;

import com.garletia.connectors.commons.template.service.ConnectorService;
import com.sforce.async.AsyncApiException;
import com.sforce.async.BatchResult;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.mule.extension.salesforce.api.RequestHeaders;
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
import org.mule.extension.salesforce.api.bulk.OperationEnum;
import org.mule.extension.salesforce.internal.service.dto.bulk.BatchInfoDTO;
import org.mule.extension.salesforce.internal.service.dto.bulk.JobInfoDTO;
import org.mule.extension.salesforce.internal.service.exception.InvalidRequestDataException;
import org.mule.extension.salesforce.internal.service.exception.UnableToRetrieveResponseException;

/**
 * Service contract for the Salesforce bulk operations. It covers two families of methods. The
 * first works with jobs and batches and declares AsyncApiException from com.sforce.async; it also
 * declares UnableToRetrieveResponseException or InvalidRequestDataException where a method can end
 * without a usable response or with data that cannot be sent. The second is the V2 family
 * (createBulkV2, getBulkV2State, getJobSuccessfullRecords, checkJobFailureV2, deleteJob,
 * getAllJobsV2, abortJobV2), which declares only IOException. Keep the two families apart. Job and
 * batch identifiers are plain strings or JobInfo and BatchInfo objects in both families, so the
 * signature alone does not stop an id from one family being handed to a method of the other. The
 * createBatch, createBulk, updateBulk, upsertBulk and hardDeleteBulk methods take records as a
 * list of field maps plus a batchSize. The stream variants take an InputStream, and the caller
 * decides when it is closed.
 */
public interface BulkService extends ConnectorService {

  /**
   * create job
   *
   * @param operationEnum data operation
   * @param objectType the object type for the data being created, updated, or deleted
   * @param createJobRequest job request data
   * @param requestHeaders request headers
   * @return created job info
   * @throws AsyncApiException exception
   */
  JobInfoDTO createJob(OperationEnum operationEnum, String objectType, CreateJobRequest createJobRequest,
                       RequestHeaders requestHeaders)
      throws AsyncApiException;

  /**
   * close job
   *
   * @param jobId given job id
   * @return job info
   * @throws UnableToRetrieveResponseException exception
   * @throws AsyncApiException exception
   */
  JobInfoDTO closeJob(String jobId)
      throws UnableToRetrieveResponseException, AsyncApiException;

  /**
   * abort job
   *
   * @param jobId given job id
   * @return job info
   * @throws UnableToRetrieveResponseException exception
   * @throws AsyncApiException exception
   */
  JobInfoDTO abortJob(String jobId)
      throws UnableToRetrieveResponseException, AsyncApiException;

  /**
   * get job info
   *
   * @param jobId given job id
   * @param contentType content type
   * @return job info
   * @throws AsyncApiException exception
   */
  JobInfoDTO jobInfo(String jobId,
                     ContentType contentType)
      throws AsyncApiException;

  /**
   * create batch
   *
   * @param jobInfo given job info
   * @param data data
   * @param requestHeaders request headers
   * @return batch info
   * @throws InvalidRequestDataException exception
   * @throws AsyncApiException exception
   */
  BatchInfoDTO createBatch(JobInfo jobInfo, List<Map<String, Object>> data, Map<String, Object> requestHeaders, Integer batchSize)
      throws InvalidRequestDataException, AsyncApiException;

  /**
   * create batch
   *
   * @param jobInfo given job info
   * @param content data content as a stream
   * @param requestHeaders request headers
   * @return batch info
   * @throws AsyncApiException exception
   */
  BatchInfoDTO createBatchStream(JobInfo jobInfo, InputStream content, Map<String, Object> requestHeaders)
      throws AsyncApiException;

  /**
   * create bulk
   *
   * @param jobId given job id
   * @param data data
   * @param batchSize batch size
   * @return batch info
   * @throws AsyncApiException exception
   * @throws UnableToRetrieveResponseException exception
   * @throws InvalidRequestDataException exception
   */
  BatchInfoDTO createBulk(String jobId, List<Map<String, Object>> data, Integer batchSize)
      throws UnableToRetrieveResponseException, InvalidRequestDataException, AsyncApiException;

  /**
   * update bulk
   *
   * @param jobId given job id
   * @param data given data
   * @param batchSize batch size
   * @return batch info
   * @throws AsyncApiException exception
   * @throws UnableToRetrieveResponseException exception
   * @throws InvalidRequestDataException exception
   */
  BatchInfoDTO updateBulk(String jobId, List<Map<String, Object>> data, Integer batchSize)
      throws UnableToRetrieveResponseException, InvalidRequestDataException, AsyncApiException;

  /**
   * create batch for query
   *
   * @param jobInfo given job info
   * @param query SOQL query
   * @return batch info
   * @throws AsyncApiException exception
   */
  BatchInfoDTO createBatchForQuery(JobInfo jobInfo, String query) throws AsyncApiException;

  /**
   * upsert bulk
   *
   * @param jobId given job id
   * @param externalIdFieldName external id field name
   * @param data data
   * @param batchSize batch size
   * @return batch info
   * @throws AsyncApiException exception
   * @throws UnableToRetrieveResponseException exception
   * @throws InvalidRequestDataException exception
   */
  BatchInfoDTO upsertBulk(String jobId, String externalIdFieldName, List<Map<String, Object>> data, Integer batchSize)
      throws UnableToRetrieveResponseException, InvalidRequestDataException, AsyncApiException;

  /**
   * hard delete bulk
   *
   * @param jobId given job id
   * @param data list of maps
   * @param batchSize batch size
   * @return batch info
   * @throws AsyncApiException async api exception
   * @throws UnableToRetrieveResponseException exception
   * @throws InvalidRequestDataException exception
   */
  BatchInfoDTO hardDeleteBulk(String jobId, List<Map<String, Object>> data, Integer batchSize)
      throws UnableToRetrieveResponseException, InvalidRequestDataException, AsyncApiException;

  /**
   * get batch result
   *
   * @param batchInfo given batch info
   * @param contentType content type
   * @return batch result
   * @throws AsyncApiException exception
   * @throws UnableToRetrieveResponseException exception
   */
  BatchResult batchResult(BatchInfo batchInfo, ContentType contentType) throws UnableToRetrieveResponseException, AsyncApiException;

  /**
   * get batch result stream
   *
   * @param batchInfo given batch info
   * @param requestHeaders request headers
   * @return inputstream response
   * @throws AsyncApiException exception
   */
  InputStream batchResultStream(BatchInfo batchInfo, Map<String, Object> requestHeaders) throws AsyncApiException;

  /**
   * get batch info
   *
   * @param batchInfo given batch info
   * @param contentType content type
   * @return batch info
   * @throws AsyncApiException exception
   * @throws UnableToRetrieveResponseException exception
   */
  BatchInfoDTO batchInfo(BatchInfo batchInfo, ContentType contentType)
      throws UnableToRetrieveResponseException, AsyncApiException;

  /**
   * get query batch result stream
   *
   * @param batchInfo given batch info
   * @param requestHeaders request headers
   * @return inputstream response
   * @throws AsyncApiException exception
   * @throws UnableToRetrieveResponseException exception
   */
  InputStream queryResultStream(BatchInfo batchInfo, Map<String, Object> requestHeaders)
      throws UnableToRetrieveResponseException, AsyncApiException;

  /**
   * get batch info list
   *
   * @param jobId given job id
   * @param contentType content type
   * @return list of batch info
   * @throws AsyncApiException exception
   * @throws UnableToRetrieveResponseException exception
   */
  List<BatchInfoDTO> batchInfoList(String jobId, ContentType contentType)
      throws UnableToRetrieveResponseException, AsyncApiException;

  /**
   * create bulk v2
   *
   * @param suppliedObjectJson object type
   * @param csvFile object file
   * @param operation bulk v2 operation
   * @param externalIdFieldName external id field name
   * @param columnDelimiter column delimiter
   * @param contentType content type
   * @param lineEnding line ending
   * @return job state
   * @throws IOException exception
   */
  BulkJobState createBulkV2(String suppliedObjectJson, InputStream csvFile, BulkV2OperationEnum operation,
                            String externalIdFieldName, String columnDelimiter,
                            ContentType contentType, String lineEnding) throws IOException;

  /**
   * get bulk v2 state
   *
   */
  BulkJobState getBulkV2State(String id)
      throws IOException;

  /**
   * get job successful records
   * @param jobId given job id
   * @return successful record results
   * @throws IOException exception
   */
  List<JobSuccessfulRecordResult> getJobSuccessfullRecords(String jobId)
      throws IOException;

  /**
   * check job failure
   *
   */
  List<JobFailedRecordResults> checkJobFailureV2(String id)
      throws IOException;

  /**
   * delete job
   *
   */
  String deleteJob(String id)
      throws IOException;

  /**
   * get all jobs
   *
   */
  List<BulkJobV2Result> getAllJobsV2(ConcurrencyMode concurrencyMode, Boolean isPKChunkingEnabled)
      throws IOException;

  /**
   * Aborts a V2 job by its id. It returns the same BulkJobState type that createBulkV2 and
   * getBulkV2State return, so callers can read the resulting state the same way after any of these
   * calls. Like the other V2 methods it reports failures only as IOException, not as
   * AsyncApiException.
   */
  BulkJobState abortJobV2(String id)
      throws IOException;

}
