package org.mule.runtime.extension.api.client;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.mule.runtime.extension.api.client.source.SourceHandler;
import org.mule.runtime.extension.api.client.source.SourceParameterizer;
import org.mule.runtime.extension.api.client.source.SourceResultHandler;
import org.mule.runtime.extension.api.runtime.operation.Result;

/** Stand-in for the host's client that runs an operation of another extension of the application. */
public interface ExtensionsClient {

  <T, A> Result<T, A> execute(String extension, String operation, Map<String, Object> parameters);

  /** Runs an operation of another extension, its parameters set by the consumer; a client that runs none fails. */
  default <T, A> CompletableFuture<Result<T, A>> execute(String extension, String operation,
                                                         Consumer<OperationParameterizer> parameters) {
    return CompletableFuture.failedFuture(new UnsupportedOperationException(
        "This client runs no operation '" + operation + "' of '" + extension + "'"));
  }

  /** Makes a source of another extension whose messages go to the handler; a client that starts none fails. */
  default <T, A> SourceHandler createSource(String extension, String sourceName,
                                            Consumer<SourceResultHandler<T, A>> handler,
                                            Consumer<SourceParameterizer> parameters) {
    throw new UnsupportedOperationException("This client starts no source '" + sourceName + "' of '" + extension + "'");
  }
}
