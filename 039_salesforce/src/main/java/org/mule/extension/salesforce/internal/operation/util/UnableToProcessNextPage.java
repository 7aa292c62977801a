package org.mule.extension.salesforce.internal.operation.util;

/**
 * This exception will be used to catch any exception thrown by the paged operation process.
 */
public class UnableToProcessNextPage extends RuntimeException {

  /**
   * getPage uses this class's simple name as the key for its error message.
   */
  public UnableToProcessNextPage(String message, Exception e) {
    super(message, e);
  }

}
