/*
 * Holds one bulk query job description, shaped like the JSON sketched below, as a mutable bean. A
 * new instance has every String property null, the three int counters at 0 and the Boolean
 * chunking flag null. Each getter returns its field as stored and each setter overwrites it with
 * no checks, so callers fill an instance through setters after the implicit no-argument
 * constructor. equals and hashCode read the same seventeen fields, so equal instances hash alike
 * in sets or as map keys.
 */
package org.mule.extension.salesforce.api.bulk;

import java.io.Serializable;
import java.util.Objects;

import org.mule.extension.salesforce.internal.util.ExcludeFromGeneratedCoverage;

/**
 * {"id":"...",
 * "operation":"queryAll",
 * "object":"Lead",
 * "createdById":"...",
 * "createdDate":"...",
 * "systemModstamp":"...",
 * "state":"UploadComplete",
 * "concurrencyMode":"Parallel",
 * "contentType":"CSV",
 * "apiVersion":...,
 * "jobType":"V2Query",
 * "lineEnding":"LF",
 * "columnDelimiter":"COMMA",
 * "numberRecordsProcessed":0,
 * "retries":0,
 * "totalProcessingTime":0,
 * "isPkChunkingSupported":null}
 */

public class QueryJobInfo implements Serializable {

  /**
   * Fixed identifier for Java serialization; changing it makes streams written before the change
   * fail to deserialize with InvalidClassException, so keep it when only adding fields.
   */
  private static final long serialVersionUID = 8523850059778519770L;

  private String id;

  private String operation;

  private String object;

  private String createdById;

  /**
   * Kept as raw text with no parsing, so equals compares it character by character; two renderings
   * of the same instant count as different.
   */
  private String createdDate;

  private String systemModstamp;

  private String state;

  private String concurrencyMode;

  private String contentType;

  /**
   * Stored as a String, not a number, so equals compares version text and no numeric ordering is
   * available from this class.
   */
  private String apiVersion;

  private String jobType;

  private String lineEnding;

  private String columnDelimiter;

  /**
   * A primitive int, so a value that was never set reads as 0 and cannot be told apart from an
   * explicit zero; the same holds for retries and totalProcessingTime.
   */
  private int numberRecordsProcessed;

  private int retries;

  private int totalProcessingTime;

  /**
   * Boxed Boolean so it has a third, null state distinct from false, matching the null shown in
   * the sample JSON above.
   */
  private Boolean isPkChunkingSupported;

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

  public int getNumberRecordsProcessed() {
    return numberRecordsProcessed;
  }

  public int getRetries() {
    return retries;
  }

  public int getTotalProcessingTime() {
    return totalProcessingTime;
  }

  /**
   * The accessor pair is named after pkChunkingSupported, without the "is" prefix the field
   * carries, so any name-based accessor lookup sees that shorter property name; it may return
   * null.
   */
  public Boolean getPkChunkingSupported() {
    return isPkChunkingSupported;
  }

  /**
   * Setters only assign, with no validation or trimming; they are marked to be left out of
   * generated coverage figures.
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

  @ExcludeFromGeneratedCoverage
  public void setNumberRecordsProcessed(int numberRecordsProcessed) {
    this.numberRecordsProcessed = numberRecordsProcessed;
  }

  @ExcludeFromGeneratedCoverage
  public void setRetries(int retries) {
    this.retries = retries;
  }

  @ExcludeFromGeneratedCoverage
  public void setTotalProcessingTime(int totalProcessingTime) {
    this.totalProcessingTime = totalProcessingTime;
  }

  @ExcludeFromGeneratedCoverage
  public void setPkChunkingSupported(Boolean pkChunkingSupported) {
    isPkChunkingSupported = pkChunkingSupported;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    // Comparing getClass() rather than using instanceof means a subclass instance is never equal
    // to a QueryJobInfo, which keeps equals symmetric; a null argument returns false.
    if (o == null || getClass() != o.getClass())
      return false;
    QueryJobInfo that = (QueryJobInfo) o;
    // Objects.equals treats two null fields as equal, so two freshly constructed instances (all
    // Strings null, counters 0, flag null) are equal; setting id to "a" on only one of them makes
    // this return false.
    return numberRecordsProcessed == that.numberRecordsProcessed && retries == that.retries
        && totalProcessingTime == that.totalProcessingTime && Objects.equals(id, that.id)
        && Objects.equals(operation, that.operation) && Objects.equals(object, that.object)
        && Objects.equals(createdById, that.createdById) && Objects.equals(createdDate, that.createdDate)
        && Objects.equals(systemModstamp, that.systemModstamp) && Objects.equals(state, that.state)
        && Objects.equals(concurrencyMode, that.concurrencyMode) && Objects.equals(contentType, that.contentType)
        && Objects.equals(apiVersion, that.apiVersion) && Objects.equals(jobType, that.jobType)
        && Objects.equals(lineEnding, that.lineEnding) && Objects.equals(columnDelimiter, that.columnDelimiter)
        && Objects.equals(numberRecordsProcessed, that.numberRecordsProcessed)
        && Objects.equals(retries, that.retries) && Objects.equals(totalProcessingTime, that.totalProcessingTime)
        && Objects.equals(isPkChunkingSupported, that.isPkChunkingSupported);
  }

  @Override
  public int hashCode() {
    // Objects.hash boxes the int counters and gives null fields a fixed contribution; it uses the
    // same seventeen fields as equals, so any field added to one must be added to the other.
    return Objects.hash(id, operation, object, createdById, createdDate, systemModstamp, state, concurrencyMode, contentType,
                        apiVersion, jobType, lineEnding, columnDelimiter, numberRecordsProcessed, retries, totalProcessingTime,
                        isPkChunkingSupported);
  }
}
