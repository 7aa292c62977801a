package org.mule.runtime.api.lifecycle;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.i18n.I18nMessage;

/** Stand-in: initialisation failed. */
public class InitialisationException extends MuleException {

  /**
   * This stub ignores the component argument, unlike Mule's InitialisationException, which keeps
   * it as the component whose initialisation failed.
   */
  public InitialisationException(I18nMessage message, Initialisable component) {
    super(message);
  }

  public InitialisationException(I18nMessage message, Throwable cause, Initialisable component) {
    super(message, cause);
  }

  public InitialisationException(Throwable cause, Initialisable component) {
    super(cause);
  }
}
