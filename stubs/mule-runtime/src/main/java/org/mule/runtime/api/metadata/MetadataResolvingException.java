package org.mule.runtime.api.metadata;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.metadata.resolving.FailureCode;

/** Stand-in: metadata could not be resolved. */
public class MetadataResolvingException extends MuleException {

  private final FailureCode failure;

  public MetadataResolvingException(String message, FailureCode failure) {
    super(message);
    this.failure = failure;
  }

  public MetadataResolvingException(String message, FailureCode failure, Throwable cause) {
    super(message, cause);
    this.failure = failure;
  }

  public FailureCode getFailure() {
    return failure;
  }
}
