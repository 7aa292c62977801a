package org.mule.extension.sqs.api.model;

import org.mule.runtime.extension.api.annotation.param.Parameter;

/**
 * One entry of a delete message batch: the id of the entry within the batch and the receipt handle of the message.
 */
public class DeleteMessageBatchRequestEntry {

  @Parameter
  private String id;

  @Parameter
  private String receiptHandle;

  public String getId() {
    return id;
  }

  public String getReceiptHandle() {
    return receiptHandle;
  }
}
