package org.mule.runtime.api.exception;

import org.mule.runtime.api.i18n.I18nMessage;

/** Stand-in: the host's unchecked exception. */
public class MuleRuntimeException extends RuntimeException {

  public MuleRuntimeException(I18nMessage message) {
    super(message == null ? null : message.getMessage());
  }

  public MuleRuntimeException(I18nMessage message, Throwable cause) {
    super(message == null ? null : message.getMessage(), cause);
  }

  public MuleRuntimeException(String message) {
    super(message);
  }

  public MuleRuntimeException(String message, Throwable cause) {
    super(message, cause);
  }

  public MuleRuntimeException(Throwable cause) {
    super(cause);
  }
}
