/*
 * Describes one batch of a Salesforce Bulk API job and its progress: the ids of the batch and of
 * its job, the state and state message, the creation and modification times, record counts and
 * three processing times. It is a serializable bean made only of getters and setters, so nothing
 * here checks that the counts or times agree with each other or that the state is a known value.
 */
package org.mule.extension.salesforce.api.bulk;

import java.io.Serializable;
import java.util.Calendar;

/**
 * A batch of a Bulk API job and its progress.
 */
public class BatchInfo implements Serializable {

  private String id;
  /**
   * Only the job's id string is kept, matching the id of a JobInfo; no reference to the job object
   * is held.
   */
  private String jobId;
  private String state;
  private String stateMessage;
  /**
   * Calendar is mutable and is stored by reference, so changing the instance passed to
   * setCreatedDate, or the one returned by getCreatedDate, changes this batch's value as well.
   */
  private Calendar createdDate;
  private Calendar systemModstamp;
  /**
   * The counts are int and default to 0, so a batch that was never filled in reads as 0 processed
   * and 0 failed, the same as a batch that has done no work.
   */
  private int numberRecordsProcessed;
  private int numberRecordsFailed;
  /**
   * The three processing times are long and are likewise 0 when unset; this class records no unit
   * for them.
   */
  private long totalProcessingTime;
  private long apiActiveProcessingTime;
  private long apexProcessingTime;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getJobId() {
    return jobId;
  }

  public void setJobId(String jobId) {
    this.jobId = jobId;
  }

  public String getState() {
    return state;
  }

  public void setState(String state) {
    this.state = state;
  }

  public String getStateMessage() {
    return stateMessage;
  }

  public void setStateMessage(String stateMessage) {
    this.stateMessage = stateMessage;
  }

  public Calendar getCreatedDate() {
    return createdDate;
  }

  public void setCreatedDate(Calendar createdDate) {
    this.createdDate = createdDate;
  }

  public Calendar getSystemModstamp() {
    return systemModstamp;
  }

  public void setSystemModstamp(Calendar systemModstamp) {
    this.systemModstamp = systemModstamp;
  }

  public int getNumberRecordsProcessed() {
    return numberRecordsProcessed;
  }

  public void setNumberRecordsProcessed(int numberRecordsProcessed) {
    this.numberRecordsProcessed = numberRecordsProcessed;
  }

  public int getNumberRecordsFailed() {
    return numberRecordsFailed;
  }

  public void setNumberRecordsFailed(int numberRecordsFailed) {
    this.numberRecordsFailed = numberRecordsFailed;
  }

  public long getTotalProcessingTime() {
    return totalProcessingTime;
  }

  public void setTotalProcessingTime(long totalProcessingTime) {
    this.totalProcessingTime = totalProcessingTime;
  }

  public long getApiActiveProcessingTime() {
    return apiActiveProcessingTime;
  }

  public void setApiActiveProcessingTime(long apiActiveProcessingTime) {
    this.apiActiveProcessingTime = apiActiveProcessingTime;
  }

  public long getApexProcessingTime() {
    return apexProcessingTime;
  }

  public void setApexProcessingTime(long apexProcessingTime) {
    this.apexProcessingTime = apexProcessingTime;
  }
}
