package org.mule.runtime.extension.api.runtime.source;

import java.util.Optional;

import org.mule.runtime.api.connection.ConnectionException;

/** Stand-in: state carried from a source's message to its response callbacks. */
public interface SourceCallbackContext {

  boolean hasVariable(String variableName);

  <T> Optional<T> getVariable(String variableName);

  void addVariable(String variableName, Object value);

  <T> T getConnection() throws ConnectionException;

  void bindConnection(Object connection) throws ConnectionException;

  void releaseConnection();

  SourceCallback getSourceCallback();

  /** Sets the correlation id of the event the source emits; the host's response callbacks see it. */
  default void setCorrelationId(String correlationId) {}
}
