/*
 * Describes one Salesforce Bulk API job and its progress: the operation and object, who created
 * the job and when, its state and settings, batch counts by stage, record counts, retries and
 * three processing times. Dates are Calendar objects and counts are ints, as in BatchInfo, whose
 * jobId refers to the id here. It is a mutable serializable bean filled through setters. No field
 * is derived from another, so totals hold whatever was set and are never recomputed from the
 * per-stage counts.
 */
package org.mule.extension.salesforce.api.bulk;

import java.io.Serializable;
import java.util.Calendar;

/**
 * A Bulk API job and its progress.
 */
public class JobInfo implements Serializable {

  private String id;
  private String operation;
  private String object;
  private String createdById;
  /**
   * Calendar is mutable and is stored by reference, so changing the passed or returned instance
   * changes this job's date as well.
   */
  private Calendar createdDate;
  private Calendar systemModstamp;
  private String state;
  private String externalIdFieldName;
  private String concurrencyMode;
  /**
   * A primitive that defaults to false, so a job whose flag was never set reads as fast path off.
   */
  private boolean fastPathEnabled;
  /**
   * The four per-stage batch counts and numberBatchesTotal are set on their own: for example, 2
   * queued, 1 in progress, 5 completed and 0 failed add up to 8, yet numberBatchesTotal holds only
   * what its setter was given, and it is 0 if that setter was never called.
   */
  private int numberBatchesQueued;
  private int numberBatchesInProgress;
  private int numberBatchesCompleted;
  private int numberBatchesFailed;
  private int numberBatchesTotal;
  /**
   * An int, so the largest count it can hold is 2147483647; a long count from BulkJobState above
   * that does not fit.
   */
  private int numberRecordsProcessed;
  /**
   * Named numberRetries here but retries in BulkJobState, and an int here against a long there.
   */
  private int numberRetries;
  /**
   * A plain string, not the BatchContentType enum; BatchContentType.valueOf throws
   * IllegalArgumentException for text that isn't exactly a constant name, such as lower-case xml.
   */
  private String contentType;
  /**
   * A double such as 52.0; 0.0 means it was never set.
   */
  private double apiVersion;
  /**
   * Null when the job names no assignment rule.
   */
  private String assignmentRuleId;
  /**
   * Counted apart from numberRecordsProcessed, and nothing here enforces any relation between the
   * two.
   */
  private int numberRecordsFailed;
  /**
   * The three processing times are long and 0 when unset; this class records no unit for them.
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

  public String getOperation() {
    return operation;
  }

  public void setOperation(String operation) {
    this.operation = operation;
  }

  public String getObject() {
    return object;
  }

  public void setObject(String object) {
    this.object = object;
  }

  public String getCreatedById() {
    return createdById;
  }

  public void setCreatedById(String createdById) {
    this.createdById = createdById;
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

  public String getState() {
    return state;
  }

  public void setState(String state) {
    this.state = state;
  }

  public String getExternalIdFieldName() {
    return externalIdFieldName;
  }

  public void setExternalIdFieldName(String externalIdFieldName) {
    this.externalIdFieldName = externalIdFieldName;
  }

  public String getConcurrencyMode() {
    return concurrencyMode;
  }

  public void setConcurrencyMode(String concurrencyMode) {
    this.concurrencyMode = concurrencyMode;
  }

  public boolean isFastPathEnabled() {
    return fastPathEnabled;
  }

  public void setFastPathEnabled(boolean fastPathEnabled) {
    this.fastPathEnabled = fastPathEnabled;
  }

  public int getNumberBatchesQueued() {
    return numberBatchesQueued;
  }

  public void setNumberBatchesQueued(int numberBatchesQueued) {
    this.numberBatchesQueued = numberBatchesQueued;
  }

  public int getNumberBatchesInProgress() {
    return numberBatchesInProgress;
  }

  public void setNumberBatchesInProgress(int numberBatchesInProgress) {
    this.numberBatchesInProgress = numberBatchesInProgress;
  }

  public int getNumberBatchesCompleted() {
    return numberBatchesCompleted;
  }

  public void setNumberBatchesCompleted(int numberBatchesCompleted) {
    this.numberBatchesCompleted = numberBatchesCompleted;
  }

  public int getNumberBatchesFailed() {
    return numberBatchesFailed;
  }

  public void setNumberBatchesFailed(int numberBatchesFailed) {
    this.numberBatchesFailed = numberBatchesFailed;
  }

  public int getNumberBatchesTotal() {
    return numberBatchesTotal;
  }

  public void setNumberBatchesTotal(int numberBatchesTotal) {
    this.numberBatchesTotal = numberBatchesTotal;
  }

  public int getNumberRecordsProcessed() {
    return numberRecordsProcessed;
  }

  public void setNumberRecordsProcessed(int numberRecordsProcessed) {
    this.numberRecordsProcessed = numberRecordsProcessed;
  }

  public int getNumberRetries() {
    return numberRetries;
  }

  public void setNumberRetries(int numberRetries) {
    this.numberRetries = numberRetries;
  }

  public String getContentType() {
    return contentType;
  }

  public void setContentType(String contentType) {
    this.contentType = contentType;
  }

  public double getApiVersion() {
    return apiVersion;
  }

  public void setApiVersion(double apiVersion) {
    this.apiVersion = apiVersion;
  }

  public String getAssignmentRuleId() {
    return assignmentRuleId;
  }

  public void setAssignmentRuleId(String assignmentRuleId) {
    this.assignmentRuleId = assignmentRuleId;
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
