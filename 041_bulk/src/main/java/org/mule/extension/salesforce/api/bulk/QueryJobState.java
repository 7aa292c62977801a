/*
 * Holds the state of a query job, shaped like the JSON sketched below, as a mutable bean of twelve
 * String properties that all start null. Getters return fields as stored and setters overwrite
 * them with no checks, so an instance is filled field by field after the implicit no-argument
 * constructor. equals and hashCode both cover exactly these twelve fields. Unlike QueryJobInfo it
 * has no job type, counters or chunking flag.
 */
package org.mule.extension.salesforce.api.bulk;

import java.io.Serializable;
import java.util.Objects;

import org.mule.extension.salesforce.internal.util.ExcludeFromGeneratedCoverage;

/**
 * {
 * "id":"...",
 * "operation":"query",
 * "object":"Account",
 * "createdById":"...",
 * "createdDate":"...",
 * "systemModstamp":"...",
 * "state":"UploadComplete",
 * "concurrencyMode":"Parallel",
 * "contentType":"CSV",
 * "apiVersion":...,
 * "lineEnding":"LF",
 * "columnDelimiter":"COMMA"
 * }
 */
public class QueryJobState implements Serializable {

  /**
   * Fixed identifier for Java serialization; changing it breaks deserialization of streams written
   * earlier.
   */
  private static final long serialVersionUID = 5996819541148011637L;
  private String id;
  private String operation;
  private String object;
  private String createdById;
  /**
   * Date and timestamp values are kept as text, so equality is textual, not by instant.
   */
  private String createdDate;
  private String systemModstamp;
  /**
   * Any text is accepted and stored; no check limits it to known job states.
   */
  private String state;
  private String concurrencyMode;
  private String contentType;
  /**
   * A String here, so version values compare as text in equals.
   */
  private String apiVersion;
  private String lineEnding;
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

  public String getLineEnding() {
    return lineEnding;
  }

  public String getColumnDelimiter() {
    return columnDelimiter;
  }

  /**
   * Setters only assign and are marked to be left out of generated coverage figures.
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
    // The getClass() check makes a QueryJobState unequal to any other type, including
    // QueryJobsInfoResult, even when every shared field matches.
    if (o == null || getClass() != o.getClass())
      return false;
    QueryJobState that = (QueryJobState) o;
    // Null-safe field by field: two instances with all twelve fields null are equal, while a
    // single differing field such as state makes the result false.
    return Objects.equals(id, that.id) && Objects.equals(operation, that.operation)
        && Objects.equals(object, that.object) && Objects.equals(createdById, that.createdById)
        && Objects.equals(createdDate, that.createdDate) && Objects.equals(systemModstamp, that.systemModstamp)
        && Objects.equals(state, that.state) && Objects.equals(concurrencyMode, that.concurrencyMode)
        && Objects.equals(contentType, that.contentType) && Objects.equals(apiVersion, that.apiVersion)
        && Objects.equals(lineEnding, that.lineEnding) && Objects.equals(columnDelimiter, that.columnDelimiter);
  }

  @Override
  public int hashCode() {
    // Hashes the same twelve fields that equals compares, keeping equal instances hashing alike in
    // sets and as map keys; keep both lists in step when a field is added.
    return Objects.hash(id, operation, object, createdById, createdDate, systemModstamp, state, concurrencyMode, contentType,
                        apiVersion, lineEnding, columnDelimiter);
  }
}
