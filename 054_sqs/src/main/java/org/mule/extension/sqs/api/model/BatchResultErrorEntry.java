/*
 * An immutable, serializable record of one failed batch entry: the entry id, whether the fault
 * lies with the sender, and the error code and message.
 */
package org.mule.extension.sqs.api.model;

import java.io.Serializable;

/**
 * One failed entry of a batch operation.
 */
public class BatchResultErrorEntry implements Serializable {

  private final String id;
  /**
   * A boxed Boolean, so it holds null when the constructor is given null.
   */
  private final Boolean senderFault;
  private final String code;
  private final String message;

  public BatchResultErrorEntry(String id, Boolean senderFault, String code, String message) {
    this.id = id;
    this.senderFault = senderFault;
    this.code = code;
    this.message = message;
  }

  public String getId() {
    return id;
  }

  public Boolean getSenderFault() {
    return senderFault;
  }

  public String getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }
}
