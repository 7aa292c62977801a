/*
 * Holds one entry of a query job listing, shaped like the JSON sketched below, as a mutable bean
 * of thirteen String properties that all start null. Each getter returns its field as stored and
 * each setter overwrites it with no checks, so an instance is filled after the implicit
 * no-argument constructor. equals and hashCode cover exactly the same thirteen fields. Compared
 * with QueryJobInfo it carries the job type but none of the counters or the chunking flag.
 */
package org.mule.extension.salesforce.api.bulk;

import java.io.Serializable;
import java.util.Objects;

import org.mule.extension.salesforce.internal.util.ExcludeFromGeneratedCoverage;

/**
 * "id":"...",
 * "operation":"queryAll",
 * "object":"Account",
 * "createdById":"...",
 * "createdDate":"...",
 * "systemModstamp":"...",
 * "state":"UploadComplete",
 * "concurrencyMode":"Parallel",
 * "contentType":"CSV",
 * "apiVersion":...,
 * "jobType":"V2Query",
 * "lineEnding":"LF",
 * "columnDelimiter":"COMMA"
 */
public class QueryJobsInfoResult implements Serializable {

  /**
   * Fixed identifier for Java serialization; changing it makes streams written before the change
   * fail to deserialize.
   */
  private static final long serialVersionUID = -3283110079799557475L;
  private String id;
  private String operation;
  private String object;
  private String createdById;
  /**
   * Kept as unparsed text, so equal instants written differently do not compare equal.
   */
  private String createdDate;
  private String systemModstamp;
  private String state;
  private String concurrencyMode;
  private String contentType;
  private String apiVersion;
  /**
   * The job type is the field this class adds over QueryJobState; it is stored as free text with
   * no check against known values.
   */
  private String jobType;
  private String lineEnding;
  /**
   * Line ending and delimiter are kept as the names given in the data, not as the actual separator
   * characters.
   */
  private String columnDelimiter;

  public String getId() {
    return id;
  }

  public String getOperation() {
    return operation;
  }

  public String getObject() {
    return object;
  }

  public String getCreatedById() {
    return createdById;
  }

  public String getCreatedDate() {
    return createdDate;
  }

  public String getSystemModstamp() {
    return systemModstamp;
  }

  public String getState() {
    return state;
  }

  public String getConcurrencyMode() {
    return concurrencyMode;
  }

  public String getContentType() {
    return contentType;
  }

  public String getApiVersion() {
    return apiVersion;
  }

  public String getJobType() {
    return jobType;
  }

  public String getLineEnding() {
    return lineEnding;
  }

  public String getColumnDelimiter() {
    return columnDelimiter;
  }

  /**
   * Setters only assign, never validate, and are marked to be left out of generated coverage
   * figures.
   */
  @ExcludeFromGeneratedCoverage
  public void setId(String id) {
    this.id = id;
  }

  @ExcludeFromGeneratedCoverage
  public void setOperation(String operation) {
    this.operation = operation;
  }

  @ExcludeFromGeneratedCoverage
  public void setObject(String object) {
    this.object = object;
  }

  @ExcludeFromGeneratedCoverage
  public void setCreatedById(String createdById) {
    this.createdById = createdById;
  }

  @ExcludeFromGeneratedCoverage
  public void setCreatedDate(String createdDate) {
    this.createdDate = createdDate;
  }

  @ExcludeFromGeneratedCoverage
  public void setSystemModstamp(String systemModstamp) {
    this.systemModstamp = systemModstamp;
  }

  @ExcludeFromGeneratedCoverage
  public void setState(String state) {
    this.state = state;
  }

  @ExcludeFromGeneratedCoverage
  public void setConcurrencyMode(String concurrencyMode) {
    this.concurrencyMode = concurrencyMode;
  }

  @ExcludeFromGeneratedCoverage
  public void setContentType(String contentType) {
    this.contentType = contentType;
  }

  @ExcludeFromGeneratedCoverage
  public void setApiVersion(String apiVersion) {
    this.apiVersion = apiVersion;
  }

  @ExcludeFromGeneratedCoverage
  public void setJobType(String jobType) {
    this.jobType = jobType;
  }

  @ExcludeFromGeneratedCoverage
  public void setLineEnding(String lineEnding) {
    this.lineEnding = lineEnding;
  }

  @ExcludeFromGeneratedCoverage
  public void setColumnDelimiter(String columnDelimiter) {
    this.columnDelimiter = columnDelimiter;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    // Requires the exact same runtime class, so a subclass instance or an object of another job
    // class never compares equal.
    if (o == null || getClass() != o.getClass())
      return false;
    QueryJobsInfoResult that = (QueryJobsInfoResult) o;
    // Compares each field with Objects.equals, so null matches only null; two instances differing
    // only in jobType are unequal.
    return Objects.equals(id, that.id) && Objects.equals(operation, that.operation)
        && Objects.equals(object, that.object) && Objects.equals(createdById, that.createdById)
        && Objects.equals(createdDate, that.createdDate) && Objects.equals(systemModstamp, that.systemModstamp)
        && Objects.equals(state, that.state) && Objects.equals(concurrencyMode, that.concurrencyMode)
        && Objects.equals(contentType, that.contentType) && Objects.equals(apiVersion, that.apiVersion)
        && Objects.equals(jobType, that.jobType) && Objects.equals(lineEnding, that.lineEnding)
        && Objects.equals(columnDelimiter, that.columnDelimiter);
  }

  @Override
  public int hashCode() {
    // Uses the same thirteen fields as equals so that equal instances yield equal hashes; a field
    // added to one method must be added to the other.
    return Objects.hash(id, operation, object, createdById, createdDate, systemModstamp, state, concurrencyMode, contentType,
                        apiVersion, jobType, lineEnding, columnDelimiter);
  }
}
