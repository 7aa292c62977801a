package org.mule.extension.salesforce.internal.service;

import com.garletia.connectors.commons.template.service.ConnectorService;
import com.sforce.async.AsyncApiException;
import com.sforce.async.BatchResult;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.mule.extension.salesforce.api.bulk.BatchInfo;
import org.mule.extension.salesforce.api.bulk.ContentType;
import org.mule.extension.salesforce.api.bulk.JobFailedRecordResults;
import org.mule.extension.salesforce.api.bulk.JobInfo;
import org.mule.extension.salesforce.api.bulk.JobSuccessfulRecordResult;
import org.mule.extension.salesforce.internal.service.dto.bulk.BatchInfoDTO;
import org.mule.extension.salesforce.internal.service.exception.InvalidRequestDataException;
import org.mule.extension.salesforce.internal.service.exception.UnableToRetrieveResponseException;

/**
 * Salesforce Batch Service
 */
public interface BatchService extends ConnectorService {

  /**
   * Create Batch for a Job using the provided records
   *
   * @param jobInfo Job to add the records to
   * @param records List of records to create the batch
   * @return Updated batch created
   * @throws InvalidRequestDataException Invalid Object Type
   */
  List<BatchInfoDTO> createBatch(JobInfo jobInfo, List<Map<String, Object>> records, Map<String, Object> requestHeaders,
                                 Integer timeoutSeconds)
      throws InvalidRequestDataException, AsyncApiException;

  /**
   * Stream variant of createBatch. The records come as an InputStream instead of a list of maps,
   * and no timeout is taken. Like createBatch, it returns a list of batch infos, and
   * AsyncApiException reports Salesforce errors.
   */
  List<BatchInfoDTO> createBatchStream(JobInfo jobInfo, InputStream records, Map<String, Object> requestHeaders)
      throws AsyncApiException;

  /**
   * Inserts, updates or deletes a collection of records in bulk mode using the job's default configuration
   *
   * @param jobId        Job Identifier
   * @param records      Records to insert, update or delete
   * @param timeoutSeconds  Maximum time to waint for batch completion when it is not possible to get the result stream
   * @return Batches that are processing the sent records
   */
  List<BatchInfoDTO> createBulk(String jobId, List<Map<String, Object>> records, Integer timeoutSeconds)
      throws UnableToRetrieveResponseException, InvalidRequestDataException, AsyncApiException;

  /**
   * Inserts, updates or deletes a collection of records in bulk mode using the job's default configuration
   *
   * @param jobId    Job Identifier
   * @param records  Records to insert, update or delete
   * @param timeoutSeconds Maximum time to waint for batch completion when it is not possible to get the result stream
   * @return Batches that are processing the sent records
   */
  List<BatchInfoDTO> updateBulk(String jobId, List<Map<String, Object>> records, Integer timeoutSeconds)
      throws UnableToRetrieveResponseException, InvalidRequestDataException, AsyncApiException;

  /**
   * Creates a Batch for the provided job with a standard SQL query
   *
   * @param jobInfo Job to add the batch to
   * @param query   SQL Query for the batch
   * @return BatchInfo reference for the status and result of the batch
   */
  List<BatchInfoDTO> createBatchForQuery(JobInfo jobInfo, String query) throws AsyncApiException;

  /**
   * Inserts or updates a collection of records in bulk mode using the job's default configuration
   *
   * @param jobId           Job Identifier
   * @param externalIdField External ID Field
   * @param records         Records to upsert
   * @param timeoutSeconds  Maximum time to waint for batch completion when it is not possible to get the result stream
   * @return Batches that are processing the sent records
   */
  List<BatchInfoDTO> upsertBulk(String jobId, String externalIdField, List<Map<String, Object>> records,
                                Integer timeoutSeconds)
      throws UnableToRetrieveResponseException, InvalidRequestDataException, AsyncApiException;

  /**
   * Deletes a collection of records in bulk bypassing recycle bin mode using the job's default configuration
   *
   * @param jobId          Job Identifier
   * @param records        Records to delete
   * @param timeoutSeconds Maximum time to waint for batch completion when it is not possible to get the result stream
   * @return Batches that are processing the sent records
   */
  List<BatchInfoDTO> hardDeleteBulk(String jobId, List<Map<String, Object>> records, Integer timeoutSeconds)
      throws UnableToRetrieveResponseException, InvalidRequestDataException, AsyncApiException;

  /**
   * Gets the results of all the rows included in a job that were successfully processed
   *
   * @param batchInfo Batch Identifier
   * @return The batch results
   */
  List<BatchResult> batchResult(BatchInfo batchInfo)
      throws UnableToRetrieveResponseException, AsyncApiException;

  /**
   * Retrieves the result stream from the provided batch
   *
   * @param batchInfo batch info
   * @param requestHeaders query headers
   * @return result streams
   */
  List<InputStream> batchResultStream(BatchInfo batchInfo, Map<String, Object> requestHeaders) throws AsyncApiException;

  /**
   * Updated information for the batch
   *
   * @param batchInfo A valid batch
   * @return Updated @{BatchInfo}
   */
  List<BatchInfoDTO> batchInfo(BatchInfo batchInfo, ContentType contentType)
      throws UnableToRetrieveResponseException, AsyncApiException;

  /**
   * Retrieve the query results stream from the provided batch
   *
   * @param batchInfo statement information to load results from
   * @param requestHeaders query headers
   * @return List of batch results
   * @throws UnableToRetrieveResponseException Error retrieving the results
   * @throws AsyncApiException     Salesforce Error
   */
  List<InputStream> queryResultStream(BatchInfo batchInfo, Map<String, Object> requestHeaders)
      throws UnableToRetrieveResponseException, AsyncApiException;

  /**
   * Retrieve the list of batch infos for a job
   *
   * @param jobId job id
   * @return List of batch results
   * @throws UnableToRetrieveResponseException IO Error retrieving the results
   * @throws AsyncApiException Salesforce Error
   */
  List<BatchInfoDTO> batchInfoList(String jobId) throws UnableToRetrieveResponseException, AsyncApiException;

  /**
   * Returns the successfully processed record results for the given job id. Unlike the batch
   * methods above, it declares IOException rather than AsyncApiException, so callers handle it on
   * a separate error path.
   */
  List<JobSuccessfulRecordResult> getJobSuccessfullRecords(String jobId) throws IOException;

  /**
   * Returns the failed record results for the given job id. Like getJobSuccessfullRecords, it
   * declares IOException instead of AsyncApiException.
   */
  List<JobFailedRecordResults> checkJobFailureV2(String jobId) throws IOException;
}
