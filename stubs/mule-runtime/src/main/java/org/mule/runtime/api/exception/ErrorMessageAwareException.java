package org.mule.runtime.api.exception;

import org.mule.runtime.api.message.Message;

/** Stand-in: an exception carrying the message that the host's error holds. */
public interface ErrorMessageAwareException {

  Message getErrorMessage();
}
