package org.mule.runtime.extension.api.runtime.source;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.extension.api.runtime.operation.Result;

/** Stand-in: where a source hands each message to the flow. */
public interface SourceCallback<T, A> {

  void handle(Result<T, A> result);

  void handle(Result<T, A> result, SourceCallbackContext context);

  void onConnectionException(ConnectionException e);

  SourceCallbackContext createContext();
}
