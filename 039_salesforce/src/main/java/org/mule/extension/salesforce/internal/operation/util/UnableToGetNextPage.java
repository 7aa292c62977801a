package org.mule.extension.salesforce.internal.operation.util;

/**
 * This exception will be used to catch any exception thrown by queryMore method.
 */
public class UnableToGetNextPage extends RuntimeException {

  /**
   * It is unchecked, so it can leave PageIterator.next without a throws clause.
   */
  public UnableToGetNextPage(String message, Throwable cause) {
    super(message, cause);
  }

}
