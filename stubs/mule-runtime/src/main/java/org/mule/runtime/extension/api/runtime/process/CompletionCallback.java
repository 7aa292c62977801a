package org.mule.runtime.extension.api.runtime.process;

import org.mule.runtime.extension.api.runtime.operation.Result;

/** Stand-in: how a non-blocking operation hands back its result or error. */
public interface CompletionCallback<T, A> {

  void success(Result<T, A> result);

  void error(Throwable e);
}
