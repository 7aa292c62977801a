package org.mule.runtime.extension.api.client.source;

import java.util.function.Consumer;

import org.mule.runtime.extension.api.runtime.operation.Result;

/** Stand-in for the host's handle on one message of a source started through the extensions client. */
public interface SourceResultHandler<T, A> {

  Result<T, A> getResult();

  /** Tells the source the message was processed, with the parameters of its success callback. */
  void completeWithSuccess(Consumer<SourceCallbackParameterizer> successCallbackParameters);

  /** Tells the source the message failed, with the parameters of its error callback. */
  void completeWithError(Throwable error, Consumer<SourceCallbackParameterizer> errorCallbackParameters);
}
