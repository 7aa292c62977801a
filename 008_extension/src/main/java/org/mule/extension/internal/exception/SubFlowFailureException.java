package org.mule.extension.internal.exception;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.message.Error;

/**
 * Carries the error of a listener flow back to the route operation, keeping that error (and so its type) as it was.
 */
public class SubFlowFailureException extends MuleRuntimeException {

  private final Error error;

  public SubFlowFailureException(Error error) {
    super(I18nMessageFactory.createStaticMessage(error.getDescription()), error.getCause());
    this.error = error;
  }

  public Error getError() {
    return error;
  }
}
