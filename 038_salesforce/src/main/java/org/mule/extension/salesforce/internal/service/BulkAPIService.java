/*
 * Declares the Bulk API job and batch lifecycle: create a job, add batches to it, check batch and
 * job state, read results, then close or abort the job. Most calls return DTOs, but the result and
 * query readers return raw InputStreams. Failures reach the caller as the checked exceptions
 * listed in each signature.
 */
package org.mule.extension.salesforce.internal.service;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.bulk.BatchInfo;
import org.mule.extension.salesforce.api.bulk.ContentType;
import org.mule.extension.salesforce.api.bulk.CreateJobRequest;
import org.mule.extension.salesforce.api.bulk.JobInfo;
import org.mule.extension.salesforce.api.bulk.OperationEnum;
import org.mule.extension.salesforce.internal.service.dto.bulk.BatchInfoDTO;
import org.mule.extension.salesforce.internal.service.dto.bulk.BatchResultDTO;
import org.mule.extension.salesforce.internal.service.dto.bulk.JobInfoDTO;
import org.mule.extension.salesforce.internal.service.exception.AsyncException;
import org.mule.extension.salesforce.internal.service.exception.InvalidRequestDataException;
import org.mule.extension.salesforce.internal.service.exception.UnableToRetrieveResponseException;

public interface BulkAPIService {

  /**
   * This is the only call here that takes RequestHeaders; the batch and stream calls take a header
   * map that has already been prepared.
   */
  JobInfoDTO createJob(OperationEnum operation, String object, CreateJobRequest createJobRequest, RequestHeaders requestHeaders)
      throws AsyncException;

  JobInfoDTO closeJob(String jobId) throws AsyncException, UnableToRetrieveResponseException;

  JobInfoDTO abortJob(String jobId) throws AsyncException, UnableToRetrieveResponseException;

  /**
   * Unlike closeJob and abortJob, this call declares no checked exceptions.
   */
  JobInfoDTO jobInfo(String jobId);

  /**
   * A batch of records arrives either as a list of maps with a batchSize, or through
   * createBatchStream as an already serialized stream.
   */
  BatchInfoDTO createBatch(JobInfo jobInfo, List<Map<String, Object>> records, Map<String, Object> requestHeaders,
                           Integer batchSize) throws AsyncException, InvalidRequestDataException;

  BatchInfoDTO createBatchStream(JobInfo jobInfo, InputStream inputStream, Map<String, Object> requestHeaders)
      throws AsyncException;

  /**
   * The bulk create, update, upsert and hard delete variants identify the job by id and declare
   * the same three checked exceptions; upsertBulk also takes an externalId name.
   */
  BatchInfoDTO createBulk(String jobId, List<Map<String, Object>> inputObjects, Integer batchSize)
      throws AsyncException, UnableToRetrieveResponseException, InvalidRequestDataException;

  BatchInfoDTO updateBulk(String jobId, List<Map<String, Object>> inputMap, Integer batchSize)
      throws AsyncException, UnableToRetrieveResponseException, InvalidRequestDataException;

  BatchInfoDTO createBatchForQuery(JobInfo jobInfo, String query) throws AsyncException;

  BatchInfoDTO upsertBulk(String jobId, String externalId, List<Map<String, Object>> inputMap, Integer batchSize)
      throws AsyncException, UnableToRetrieveResponseException, InvalidRequestDataException;

  BatchInfoDTO hardDeleteBulk(String jobId, List<Map<String, Object>> objectIds, Integer batchSize)
      throws AsyncException, UnableToRetrieveResponseException, InvalidRequestDataException;

  /**
   * Results come back either parsed into a BatchResultDTO or as a raw stream from
   * batchResultStream, which takes its own header map.
   */
  BatchResultDTO batchResult(BatchInfo batch) throws AsyncException, UnableToRetrieveResponseException;

  InputStream batchResultStream(BatchInfo batch, Map<String, Object> requestHeaders) throws AsyncException;

  BatchInfoDTO batchInfo(BatchInfo batch, ContentType contentType) throws AsyncException, UnableToRetrieveResponseException;

  InputStream queryResultStream(BatchInfo batch, Map<String, Object> requestHeaders)
      throws AsyncException, UnableToRetrieveResponseException;

  List<BatchInfoDTO> batchInfoList(String jobId) throws AsyncException, UnableToRetrieveResponseException;

}
