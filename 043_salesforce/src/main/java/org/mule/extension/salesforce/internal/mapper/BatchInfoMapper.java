/*
 * Copies a Bulk API batch description field by field between the async client's BatchInfo and the
 * extension's BatchInfo, with one overload of map per direction. Both overloads copy the same
 * eleven attributes. Only the state changes form: it is an enum on the client side and text on the
 * extension side.
 */
package org.mule.extension.salesforce.internal.mapper;

import org.mule.extension.salesforce.api.bulk.BatchInfo;

/**
 * Maps a Bulk API batch to the {@link org.mule.extension.salesforce.api.bulk.BatchInfo} exposed by the Extension.
 */
public class BatchInfoMapper {

  /**
   * The argument must be non-null; each getter is called on it directly.
   */
  public BatchInfo map(com.sforce.async.BatchInfo fromSalesforce) {
    BatchInfo result = new BatchInfo();
    result.setId(fromSalesforce.getId());
    result.setJobId(fromSalesforce.getJobId());
    // A missing state stays null instead of failing in toString().
    result.setState(fromSalesforce.getState() == null ? null : fromSalesforce.getState().toString());
    result.setStateMessage(fromSalesforce.getStateMessage());
    result.setCreatedDate(fromSalesforce.getCreatedDate());
    result.setSystemModstamp(fromSalesforce.getSystemModstamp());
    result.setNumberRecordsProcessed(fromSalesforce.getNumberRecordsProcessed());
    result.setNumberRecordsFailed(fromSalesforce.getNumberRecordsFailed());
    result.setTotalProcessingTime(fromSalesforce.getTotalProcessingTime());
    result.setApiActiveProcessingTime(fromSalesforce.getApiActiveProcessingTime());
    result.setApexProcessingTime(fromSalesforce.getApexProcessingTime());
    return result;
  }

  public com.sforce.async.BatchInfo map(org.mule.extension.salesforce.api.bulk.BatchInfo fromClient) {
    com.sforce.async.BatchInfo result = new com.sforce.async.BatchInfo();
    result.setId(fromClient.getId());
    result.setJobId(fromClient.getJobId());
    // The text must equal a BatchStateEnum constant name, such as Completed, or valueOf throws
    // IllegalArgumentException; a null state stays null.
    result.setState(fromClient.getState() == null ? null : com.sforce.async.BatchStateEnum.valueOf(fromClient.getState()));
    result.setStateMessage(fromClient.getStateMessage());
    result.setCreatedDate(fromClient.getCreatedDate());
    result.setSystemModstamp(fromClient.getSystemModstamp());
    result.setNumberRecordsProcessed(fromClient.getNumberRecordsProcessed());
    result.setNumberRecordsFailed(fromClient.getNumberRecordsFailed());
    result.setTotalProcessingTime(fromClient.getTotalProcessingTime());
    result.setApiActiveProcessingTime(fromClient.getApiActiveProcessingTime());
    result.setApexProcessingTime(fromClient.getApexProcessingTime());
    return result;
  }
}
