package org.mule.extension.salesforce.internal.service.exception;

/**
 * Exception thrown when an Async request is sent but does not finish.
 */
public class AsyncRequestSentButNotFinished extends RuntimeException {

  private static final long serialVersionUID = 6667535489052183261L;

  public AsyncRequestSentButNotFinished(String message) {
    super(message);
  }

  /**
   * Keeps the underlying exception as the cause, so its stack trace is preserved.
   */
  public AsyncRequestSentButNotFinished(String message, Exception exception) {
    super(message, exception);
  }

}
