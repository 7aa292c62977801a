package org.mule.extension.salesforce.internal.service;

import com.garletia.connectors.commons.template.service.ConnectorService;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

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
import org.mule.runtime.api.bulk.BulkOperationResult;

/**
 * Contract for Salesforce Bulk API work. The methods returning JobInfo, BatchInfo and streams
 * cover classic jobs and their batches. The methods returning the runtime Result cover Bulk API v2
 * ingest and query jobs, pairing the payload with a map of string attributes. That Result is
 * written fully qualified because the imported Result refers to the connector's own core type used
 * by batchResult. Every method takes ReadTimeoutParams. createBatch also takes a separate Integer
 * opTimeout alongside it.
 */
public interface BulkService extends ConnectorService {

  /**
   * Create new Salesforce Bulk API job.
   *
   * @param operation is the bulk API operation type.
   * @param objectType type of Salesforce object this job targets.
   * @param request {@link CreateJobRequest} optional extra data describing this job.
   * @param headers {@link Map} optional job parameters.
   * @param readTimeout Salesforce Bulk api read timeout
   * @return {@link JobInfo} instance with Salesforce Bulk API response data.
   */
  JobInfo createJob(OperationEnum operation, String objectType, CreateJobRequest request, Map<String, Object> headers, ReadTimeoutParams readTimeout);

  /**
   * Close Salesforce Bulk API job for given job info.
   * After this call from client side Salesforce will start processing submited jobs.
   *
   * @param jobId ID of job info instance which needs to be closed.
   * @param readTimeout Salesforce Bulk api read timeout
   * @return {@link JobInfo} instance with Salesforce Bulk API response data.
   */
  JobInfo closeJob(String jobId, ReadTimeoutParams readTimeout);

  /**
   * Aborts an instance of the {@link JobInfo} instance.
   * Sets Job's state to aborted.
   *
   * @param jobId ID of job info instance which needs to be aborted.
   * @param readTimeout Salesforce Bulk api read timeout
   * @return {@link JobInfo} instance with Salesforce Bulk API response data.
   */
  JobInfo abortJob(String jobId, ReadTimeoutParams readTimeout);

  /**
   * Retrieve {@link JobInfo} instance from state held by Salesforce.
   * 
   * @param jobId ID of job that needs detail data of it.
   * @param contentType Job API content type that should be used in job and batch calls download calls.
   * @param readTimeout Salesforce Bulk api read timeout
   * @return {@link JobInfo} instance with Salesforce Bulk API response data.
   */
  JobInfo jobInfo(String jobId, ContentType contentType, ReadTimeoutParams readTimeout);

  /**
   * Creates new batch with given data and attaches it to job.
   * A {@code BatchInfo} reflects the state of a batch within a job.
   *
   * @param jobInfo {@link JobInfo} instance.
   * @param batchData to be added to the job. Operation Enum cases:
   *        <ul>
   *          <li>INSERT: Data payload containing a plain-text stream. It can contain a single
   *              batch which is in either CSV (comma-separated values), XML, or JSON format or it can contain
   *              multiple batches which is in CSV format.
   *          </li>
   *          <li>
   *              QUERY: Map containing the SOQL query statement in the query property
   *              for a single batch.
   *          </li>
   *          <li>
   *              QUERY_ALL: Map containing the SOQL query statement in the query property
   *              for a single batch.
   *          </li>
   *        </ul>
   * @param headers {@link Map} optional headers which can contains (only for Query and Query All operations):
   *        <ul>
   *          <li>Sforce-Enable-PKChunking: Enables primary key chunking for the query operation being executed.</li>
   *          <li>Sforce-Disable-Batch-Retry: Disables batches retry.</li>
   *        </ul>.
   * @param opTimeout Salesforce Bulk api read timeout.
   * @param readTimeout Salesforce Bulk API client read timeout.
   * @return {@link BatchInfo} instance.
   */
  BatchInfo createBatch(JobInfo jobInfo, List<Map<String, Object>> batchData, Map<String, Object> headers, Integer opTimeout,
                        ReadTimeoutParams readTimeout);

  /**
   * Creates new batch with {@link InputStream} attached and associates it to the job.
   * A {@code BatchInfo} reflects the state of a batch within a job.
   *
   * @param jobInfo {@link JobInfo} instance for batch job.
   * @param content to be added to the job. Depending on the operation, the job content is one of the following:
   *        <ul>
   *          <li>
   *              INSERT: Data payload containing a plain-text stream. It can contain a single
   *              batch which is in either CSV (comma-separated values), XML, or JSON format or it can contain
   *              multiple batches which is in CSV format.
   *          </li>
   *          <li>
   *              QUERY: SOQL query statement in the query property for a single batch or a
   *              query in the query parameter of the query string.
   *          </li>
   *          <li>
   *              QUERY_ALL: Map containing the SOQL query statement in the query property
   *              for a single batch.
   *          </li>
   *        </ul>
   * @param headers {@link Map} optional headers which can contains (only for Query and Query All operations):
   *        <ul>
   *          <li>Sforce-Enable-PKChunking: Enables primary key chunking for the query operation being executed.</li>
   *          <li>Sforce-Disable-Batch-Retry: Disables batches retry.</li>
   *        </ul>
   * @param opTimeout Salesforce Bulk api read timeout.
   * @return {@link BatchInfo} instance.
   */
  BatchInfo createBatchStream(JobInfo jobInfo, InputStream content, Map<String, Object> headers, ReadTimeoutParams opTimeout);

  /**
   * Creates new batch with given query and attached it to associated job.
   * A {@code BatchInfo} reflects the state of a batch within a job.
   *
   * @param jobInfo {@link JobInfo} instance.
   * @param query optional SOQL query statement in the query property for a single batch.
   * @param headers {@link Map} optional headers which can contains (only for Query and Query All operations):
   *        <ul>
   *          <li>Sforce-Enable-PKChunking: Enables primary key chunking for the query operation being executed.</li>
   *          <li>Sforce-Disable-Batch-Retry: Disables batches retry.</li>
   *        </ul>
   * @param opTimeout Salesforce Bulk api read timeout.
   * @return {@link BatchInfo} instance.
   */
  BatchInfo createBatchForQuery(JobInfo jobInfo, String query, Map<String, Object> headers, ReadTimeoutParams opTimeout);

  /**
   * Get batch result.
   * A {@code BatchInfo} reflects the state of a batch within a job.
   *
   * @param batchInfo of this job.
   * @param batchContentType content type of the batch.
   * @param opTimeout Salesforce Bulk api read timeout.
   * @return Salesforce response in {@link BulkOperationResult<Result>} object.
   */
  BulkOperationResult<Result> batchResult(BatchInfo batchInfo, BatchContentType batchContentType, ReadTimeoutParams opTimeout);

  /**
   * Get batch result from ContentResultHeaders suplied in batchInfo.
   * A {@code ContentResultHeaders} reflects the headers of the stored ingested data in SF server side.
   *
   * @param batchInfo of this job.
   * @param headers suplied in batchInfo.
   * @param readTimeout Salesforce Bulk API client read timeout
   * @return Salesforce response in a {@link InputStream} object.
   */
  InputStream batchResultStream(BatchInfo batchInfo, Map<String, Object> headers, ReadTimeoutParams readTimeout);

  /**
   * Get details for given {@link BatchInfo} instance from state held by Salesforce.
   *
   * @param batchInfo of job that needs detail data for job batch.
   * @param batchContentType content type of job batch.
   * @param readTimeout Salesforce Bulk api read timeout parameters.
   * @return {@link BatchInfo} detailed batch metadata instance.
   */
  BatchInfo batchInfo(BatchInfo batchInfo, BatchContentType batchContentType, ReadTimeoutParams readTimeout);

  /**
   * Get Query results.
   * @param batchInfo of this job.
   * @param headers suplied in batchInfo.
   * @param readTimeout Salesforce Bulk API client read timeout.
   * @return Salesforce response in a {@link InputStream} object.
   */
  InputStream queryResultStream(BatchInfo batchInfo, Map<String, Object> headers, ReadTimeoutParams readTimeout);

  /**
   * The ids of the result sets of a query batch; each can be read with {@link #getQueryResultStream}.
   */
  List<String> getQueryResultList(BatchInfo batchInfo, org.mule.extension.salesforce.api.bulk.ContentType contentType,
                                  Map<String, Object> headers, ReadTimeoutParams readTimeout);

  /**
   * One result set of a query batch, by its id.
   */
  InputStream getQueryResultStream(BatchInfo batchInfo, String resultId, Map<String, Object> headers,
                                   ReadTimeoutParams readTimeout);

  /**
   * Returns {@code BatchInfo} list for a job.
   * A {@code BatchInfoList} reflects the list of batches within a job.
   *
   * @param jobId to be added to the job.
   * @param batchContentType content type of batches from batch list.
   * @param readTimeout Salesforce Bulk api client read timeout.
   * @return List of {@link BatchInfo} objects.
   */
  List<BatchInfo> batchInfoList(String jobId, BatchContentType batchContentType, ReadTimeoutParams readTimeout);

  /**
   * Create a BulkV2  api job.
   *
   * @param object The Name of object.
   * @param content The inputstream containing the payload.
   * @param operation - The operation which an be insert | update | delete | hardDelete | upsert.
   * @param externalIdFieldName - The external id field in the object being updated. Only needed for upsert operation.
   * @param lineEnding - The line ending used for csv job data, either LF or CRLF.
   * @param columnDelimiter - The column delimiter used for job data.
   * @param readTimeout Salesforce Bulk api client read timeout.
   * @return The state of the created job. See {@link BulkJobState} for more details
   */
  org.mule.runtime.extension.api.runtime.operation.Result<BulkJobState, Map<String, String>> createBulkV2(String object, InputStream content, BulkV2OperationEnum operation,
                                                         String externalIdFieldName, String lineEnding, String columnDelimiter,
                                                         ReadTimeoutParams readTimeout);

  /**
   * Get the status of the Bulk API V2 request identified by the jobid.
   *
   * @param jobid the bulk API V2 job id.
   * @param readTimeout Salesforce Bulk api client read timeout.
   * @return The Bulk job State. See {@link BulkJobState} for more details.
   */
  org.mule.runtime.extension.api.runtime.operation.Result<BulkJobState, Map<String, String>> getBulkV2State(String jobid, ReadTimeoutParams readTimeout);

  /**
   * Get the Successfully updated / deleted records identified by the jobid.
   *
   * @param jobid The jobid of the subject job.
   * @param readTimeout Salesforce Bulk api client read timeout.
   * @return A list of successfully processed records.
   */
  org.mule.runtime.extension.api.runtime.operation.Result<List<JobSuccessfulRecordResult>, Map<String, String>> getJobSuccessfullRecords(String jobid, ReadTimeoutParams readTimeout);

  /**
   * Get the failed records identified by the jobid.
   *
   * @param jobid The jobid of the subject job.
   * @param readTimeout Salesforce Bulk api client read timeout.
   * @return a list of failed records.
   */
  org.mule.runtime.extension.api.runtime.operation.Result<List<JobFailedRecordResults>, Map<String, String>> checkJobFailureV2(String jobid, ReadTimeoutParams readTimeout);

  /**
   * Delete a job under Bulk API v2 identified by the jobid.
   *
   * @param jobid The jobid of the job.
   * @param readTimeout Salesforce Bulk api client read timeout.
   * @return The response from Salesforce server.
   */
  org.mule.runtime.extension.api.runtime.operation.Result<String, Map<String, String>> deleteJob(String jobid, ReadTimeoutParams readTimeout);

  /**
   * Abort a job under Bulk API v2 identified by the jobId.
   *
   * @param jobid The jobid of the job.
   * @param readTimeout Salesforce Bulk api client read timeout.
   * @return The details of the aborted job.
   */
  org.mule.runtime.extension.api.runtime.operation.Result<BulkJobState, Map<String, String>> abortJobV2(String jobid, ReadTimeoutParams readTimeout);

  /**
   * Get a list of all bulk v2 jobs.
   *
   * @param concurrencyMode The concurrency mode used to get the list of jobs, either Parallel or Serial
   * @param includeAll Specifies that the job set should contain all APEX bulk jobs
   * @param readTimeout the timeout applied when retrieving bulk results.
   * @return The list of all bulk api v2 jobs.
   */
  org.mule.runtime.extension.api.runtime.operation.Result<List<BulkJobV2Result>, Map<String, String>> getAllJobsV2(ConcurrencyMode concurrencyMode, boolean includeAll,
                                                                  ReadTimeoutParams readTimeout);

  /**
   * Creates a bulk query job under Bulk API v2.
   *
   * @param objectType type of Salesforce object this job targets.
   * @param operation The query operation of the job.
   * @param query The SOQL to be used to retrieve the results of the job.
   * @param columnDelimiter The column delimiter used for CSV job results.
   * @param readTimeout Salesforce Bulk api client read timeout.
   * @return A new instance of {@link QueryJobState} with the current state of the created job.
   */
  org.mule.runtime.extension.api.runtime.operation.Result<QueryJobState, Map<String, String>> createQueryJob(String objectType, QueryJobOperationEnum operation, String query, String columnDelimiter, ReadTimeoutParams readTimeout);

  /**
   * Aborts execution of a Bulk Query api job.
   *
   * @param jobId job ID
   * @param timeout Salesforce Bulk api read timeout.
   * @return Detailed {@link QueryJobInfo} instance with current state of aborted job.
   */
  org.mule.runtime.extension.api.runtime.operation.Result<QueryJobInfo, Map<String, String>> abortQueryJob(String jobId, ReadTimeoutParams timeout);

  /**
   * Removes details of Bulk Query api v2 job.
   *
   * @param jobId job ID
   * @param timeout Salesforce Bulk api read timeout.
   */
  void deleteQueryJob(String jobId, ReadTimeoutParams timeout);

  /**
   * Retrieves information about a Query job, along with the status.
   *
   * @param jobId The job id of the desired job.
   * @param timeout Salesforce Bulk api read timeout.
   * @return A detailed {@link QueryJobInfo} instance with current state of queried job.
   */
  org.mule.runtime.extension.api.runtime.operation.Result<QueryJobInfo, Map<String, String>> getQueryJobInfo(String jobId, ReadTimeoutParams timeout);

  /**
   * Get a list of all Query Jobs.
   *
   * @param includeAllJobs a flag for all jobs or the user's jobs.
   * @param type of the job, can be classic or V2Ingest
   * @param mode the concurrency mode of the job.
   * @param timeout Salesforce Bulk api read timeout.
   * @return A list of {@link QueryJobsInfoResult} instances with current state of the jobs.
   */
  org.mule.runtime.extension.api.runtime.operation.Result<List<QueryJobsInfoResult>, Map<String, String>> getAllQueryJobs(boolean includeAllJobs, JobTypeEnum type, ConcurrencyMode mode, ReadTimeoutParams timeout);

}
