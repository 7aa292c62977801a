package org.mule.extension.salesforce.internal.service.transport.transformer.exception;

/**
 * A value could not be transformed.
 */
public class TransformException extends RuntimeException {

  public TransformException(String message, Throwable cause) {
    super(message, cause);
  }
}
