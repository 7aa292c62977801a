package org.mule.runtime.api.exception;

import org.mule.runtime.api.i18n.I18nMessage;

/** Stand-in: a plain checked host exception. */
public class DefaultMuleException extends MuleException {

  public DefaultMuleException(String message) {
    super(message);
  }

  public DefaultMuleException(I18nMessage message) {
    super(message);
  }

  public DefaultMuleException(String message, Throwable cause) {
    super(message, cause);
  }

  public DefaultMuleException(I18nMessage message, Throwable cause) {
    super(message, cause);
  }

  public DefaultMuleException(Throwable cause) {
    super(cause);
  }
}
