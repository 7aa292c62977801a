package org.mule.extension.internal.exception;

import org.apache.olingo.commons.api.ex.ODataException;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;

/**
 * Wrapper for exceptions thrown in the dispatcher stage.
 * The wrapped OData exception is carried in this type of RuntimeException.
 */
public class ODataDispatcherException extends MuleRuntimeException {

  private ODataException ODataException;

  /**
   * Unchecked carrier so a checked ODataException can leave the dispatcher. ODataExceptionHandler
   * maps the inner exception, not this wrapper.
   */
  public ODataDispatcherException(ODataException oDataException) {
    super(I18nMessageFactory.createStaticMessage(oDataException.getMessage()), oDataException);
    this.ODataException = oDataException;
  }

  public ODataException getODataException() {
    return ODataException;
  }
}
