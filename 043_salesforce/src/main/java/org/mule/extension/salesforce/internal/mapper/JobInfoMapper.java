/*
 * Converts Bulk API job descriptions both ways between the async client's JobInfo and the
 * Extension's JobInfo. The first map turns the client's enum fields (operation, state, concurrency
 * mode and content type) into text with toString. The second map turns that text back with each
 * enum's valueOf. Every other field, counts and times included, is copied as is, and a null enum
 * or null text stays null in either direction.
 */
package org.mule.extension.salesforce.internal.mapper;

import org.mule.extension.salesforce.api.bulk.JobInfo;

/**
 * Maps a Bulk API job to the {@link org.mule.extension.salesforce.api.bulk.JobInfo} exposed by the Extension.
 */
public class JobInfoMapper {

  /**
   * Builds a new Extension job from the client job; the source is only read.
   */
  public JobInfo map(com.sforce.async.JobInfo fromSalesforce) {
    JobInfo result = new JobInfo();
    result.setId(fromSalesforce.getId());
    // The null check before toString keeps a job with no operation from failing. State,
    // concurrency mode and content type follow the same pattern.
    result.setOperation(fromSalesforce.getOperation() == null ? null : fromSalesforce.getOperation().toString());
    result.setObject(fromSalesforce.getObject());
    result.setCreatedById(fromSalesforce.getCreatedById());
    result.setCreatedDate(fromSalesforce.getCreatedDate());
    result.setSystemModstamp(fromSalesforce.getSystemModstamp());
    result.setState(fromSalesforce.getState() == null ? null : fromSalesforce.getState().toString());
    result.setExternalIdFieldName(fromSalesforce.getExternalIdFieldName());
    result.setConcurrencyMode(fromSalesforce.getConcurrencyMode() == null ? null : fromSalesforce.getConcurrencyMode().toString());
    result.setFastPathEnabled(fromSalesforce.getFastPathEnabled());
    result.setNumberBatchesQueued(fromSalesforce.getNumberBatchesQueued());
    result.setNumberBatchesInProgress(fromSalesforce.getNumberBatchesInProgress());
    result.setNumberBatchesCompleted(fromSalesforce.getNumberBatchesCompleted());
    result.setNumberBatchesFailed(fromSalesforce.getNumberBatchesFailed());
    result.setNumberBatchesTotal(fromSalesforce.getNumberBatchesTotal());
    result.setNumberRecordsProcessed(fromSalesforce.getNumberRecordsProcessed());
    result.setNumberRetries(fromSalesforce.getNumberRetries());
    result.setContentType(fromSalesforce.getContentType() == null ? null : fromSalesforce.getContentType().toString());
    result.setApiVersion(fromSalesforce.getApiVersion());
    result.setAssignmentRuleId(fromSalesforce.getAssignmentRuleId());
    result.setNumberRecordsFailed(fromSalesforce.getNumberRecordsFailed());
    result.setTotalProcessingTime(fromSalesforce.getTotalProcessingTime());
    result.setApiActiveProcessingTime(fromSalesforce.getApiActiveProcessingTime());
    result.setApexProcessingTime(fromSalesforce.getApexProcessingTime());
    return result;
  }

  /**
   * Builds a new client job from the Extension job. Each enum text must match a constant name of
   * the target enum exactly, case included.
   */
  public com.sforce.async.JobInfo map(org.mule.extension.salesforce.api.bulk.JobInfo fromClient) {
    com.sforce.async.JobInfo result = new com.sforce.async.JobInfo();
    result.setId(fromClient.getId());
    // Enum.valueOf looks the text up by constant name, so an unknown name throws
    // IllegalArgumentException and the whole mapping fails. Null text skips the lookup.
    result.setOperation(fromClient.getOperation() == null ? null : com.sforce.async.OperationEnum.valueOf(fromClient.getOperation()));
    result.setObject(fromClient.getObject());
    result.setCreatedById(fromClient.getCreatedById());
    result.setCreatedDate(fromClient.getCreatedDate());
    result.setSystemModstamp(fromClient.getSystemModstamp());
    result.setState(fromClient.getState() == null ? null : com.sforce.async.JobStateEnum.valueOf(fromClient.getState()));
    result.setExternalIdFieldName(fromClient.getExternalIdFieldName());
    result.setConcurrencyMode(fromClient.getConcurrencyMode() == null ? null : com.sforce.async.ConcurrencyMode.valueOf(fromClient.getConcurrencyMode()));
    result.setFastPathEnabled(fromClient.isFastPathEnabled());
    // Counts and times are copied without checks; for example, the batch total is not recomputed
    // from the queued, in-progress, completed and failed counts.
    result.setNumberBatchesQueued(fromClient.getNumberBatchesQueued());
    result.setNumberBatchesInProgress(fromClient.getNumberBatchesInProgress());
    result.setNumberBatchesCompleted(fromClient.getNumberBatchesCompleted());
    result.setNumberBatchesFailed(fromClient.getNumberBatchesFailed());
    result.setNumberBatchesTotal(fromClient.getNumberBatchesTotal());
    result.setNumberRecordsProcessed(fromClient.getNumberRecordsProcessed());
    result.setNumberRetries(fromClient.getNumberRetries());
    // Content type goes through the same name lookup as operation, state and concurrency mode.
    result.setContentType(fromClient.getContentType() == null ? null : com.sforce.async.ContentType.valueOf(fromClient.getContentType()));
    result.setApiVersion(fromClient.getApiVersion());
    result.setAssignmentRuleId(fromClient.getAssignmentRuleId());
    result.setNumberRecordsFailed(fromClient.getNumberRecordsFailed());
    result.setTotalProcessingTime(fromClient.getTotalProcessingTime());
    result.setApiActiveProcessingTime(fromClient.getApiActiveProcessingTime());
    result.setApexProcessingTime(fromClient.getApexProcessingTime());
    return result;
  }
}
