/*
 * One entry of a visibility batch, filled by the runtime: the entry id, the receipt handle of the
 * message, and an optional new timeout.
 */
package org.mule.extension.sqs.api.model;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;

/**
 * One entry of a change message visibility batch.
 */
public class ChangeMessageVisibilityBatchRequestEntry {

  @Parameter
  private String id;

  @Parameter
  private String receiptHandle;

  /**
   * Boxed, so an unset timeout stays null instead of zero.
   */
  @Parameter
  @Optional
  private Integer visibilityTimeout;

  public String getId() {
    return id;
  }

  public String getReceiptHandle() {
    return receiptHandle;
  }

  public Integer getVisibilityTimeout() {
    return visibilityTimeout;
  }
}
