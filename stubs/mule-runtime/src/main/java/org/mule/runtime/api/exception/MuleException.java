package org.mule.runtime.api.exception;

import org.mule.runtime.api.i18n.I18nMessage;

/** Stand-in: the host's checked exception. */
public abstract class MuleException extends Exception {

  public MuleException() {
    super();
  }

  public MuleException(String message) {
    super(message);
  }

  /**
   * This stub keeps only the text of the I18nMessage, unlike Mule's MuleException, which also
   * keeps the message object itself.
   */
  public MuleException(I18nMessage message) {
    super(message == null ? null : message.getMessage());
  }

  public MuleException(I18nMessage message, Throwable cause) {
    super(message == null ? null : message.getMessage(), cause);
  }

  public MuleException(String message, Throwable cause) {
    super(message, cause);
  }

  public MuleException(Throwable cause) {
    super(cause);
  }
}
