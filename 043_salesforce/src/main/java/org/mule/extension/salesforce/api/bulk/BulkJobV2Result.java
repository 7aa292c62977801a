/*
 * Describes one Bulk API 2.0 ingest job as an entry in the list of all jobs: its id, operation and
 * object, its creator and times, its state, the settings for its data, its content URL, its error
 * message and its API version. These are the first sixteen fields of BulkJobState, in the same
 * order, without the record counts, retries or processing times. A BulkJobState built from an
 * entry by copying same-named fields therefore has those six counters left at 0.
 */
package org.mule.extension.salesforce.api.bulk;

import java.io.Serializable;

/**
 * One Bulk API 2.0 ingest job of the list of all jobs.
 */
public class BulkJobV2Result implements Serializable {

  private String id;
  private String operation;
  private String object;
  private String createdById;
  /**
   * Kept as text; nothing here parses it into a date or checks its format.
   */
  private String createdDate;
  /**
   * Also a string, so it is compared as text unless it is parsed first.
   */
  private String systemModstamp;
  /**
   * Free text with no fixed set here; any state is stored as given.
   */
  private String state;
  private String externalIdFieldName;
  /**
   * Stored as given; nothing here limits it to particular modes.
   */
  private String concurrencyMode;
  private String contentType;
  private String jobType;
  private String lineEnding;
  private String columnDelimiter;
  private String contentUrl;
  /**
   * Null unless set, so an absent message and a job that reported none look the same.
   */
  private String errorMessage;
  /**
   * A double such as 52.0; 0.0 means it was never set.
   */
  private double apiVersion;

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

  public String getCreatedDate() {
    return createdDate;
  }

  public void setCreatedDate(String createdDate) {
    this.createdDate = createdDate;
  }

  public String getSystemModstamp() {
    return systemModstamp;
  }

  public void setSystemModstamp(String systemModstamp) {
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

  public String getContentType() {
    return contentType;
  }

  public void setContentType(String contentType) {
    this.contentType = contentType;
  }

  public String getJobType() {
    return jobType;
  }

  public void setJobType(String jobType) {
    this.jobType = jobType;
  }

  public String getLineEnding() {
    return lineEnding;
  }

  public void setLineEnding(String lineEnding) {
    this.lineEnding = lineEnding;
  }

  public String getColumnDelimiter() {
    return columnDelimiter;
  }

  public void setColumnDelimiter(String columnDelimiter) {
    this.columnDelimiter = columnDelimiter;
  }

  public String getContentUrl() {
    return contentUrl;
  }

  public void setContentUrl(String contentUrl) {
    this.contentUrl = contentUrl;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  public double getApiVersion() {
    return apiVersion;
  }

  public void setApiVersion(double apiVersion) {
    this.apiVersion = apiVersion;
  }
}
