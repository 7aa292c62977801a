/*
 * Holds the outcome of a batch call as two lists: strings for the entries that succeeded, and
 * error entries for the ones that failed. The getters return the stored lists themselves, so
 * changes made through them show up in this object.
 */
package org.mule.extension.sqs.api.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * POJO class holding the successful and failed entries of a batch operation
 */
public final class BatchResult implements Serializable {

  private static final long serialVersionUID = 200306085130817029L;

  private List<String> successful = new ArrayList<>();

  private List<BatchResultErrorEntry> failed = new ArrayList<>();

  /**
   * The field initializers run before these assignments, so passing null leaves that list null
   * rather than empty.
   */
  public BatchResult(List<String> successful, List<BatchResultErrorEntry> failed) {
    this.successful = successful;
    this.failed = failed;
  }

  public List<String> getSuccessful() {
    return successful;
  }

  public List<BatchResultErrorEntry> getFailed() {
    return failed;
  }

  public void setFailed(List<BatchResultErrorEntry> failed) {
    this.failed = failed;
  }

  public void setSuccessful(List<String> successful) {
    this.successful = successful;
  }
}
