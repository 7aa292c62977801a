package org.mule.extension.salesforce.internal.service.streaming;

import org.mule.runtime.api.connection.ConnectionException;

/**
 * Exposes the session entry points to {@link StreamingClient}
 */
public interface SessionControl {

  /**
   * Validates the current session or reconnects
   * @throws ConnectionException
   */
  void validateSession() throws ConnectionException;

  /**
   * @return the current session id
   */
  String getSessionId();

}
