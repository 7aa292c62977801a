/*
 * Turns one incoming result into a flow run: a fresh callback context is created, an uncompleted
 * future is stored in it, the input is handed to the source callback, and the future is returned
 * for the caller to wait on.
 */
package org.mule.extension.internal.apikit;

import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;
import org.mule.runtime.extension.api.runtime.source.SourceCallbackContext;

public class SourceExecutor<InputPayload, InputAttr, Output>
    implements Function<Result<InputPayload, InputAttr>, CompletableFuture<SourceExecutionResult<Output>>> {

  private final SourceCallback<InputPayload, InputAttr> sourceCallback;
  private final String resultVarName;

  SourceExecutor(SourceCallback<InputPayload, InputAttr> sourceCallback, String resultVarName) {
    this.sourceCallback = sourceCallback;
    this.resultVarName = resultVarName;
  }

  @Override
  public CompletableFuture<SourceExecutionResult<Output>> apply(Result<InputPayload, InputAttr> input) {
    SourceCallbackContext ctx = sourceCallback.createContext();

    CompletableFuture<SourceExecutionResult<Output>> completableResult = new CompletableFuture<>();
    // The future must be in the context before handle runs, because the source's success, failure
    // and terminate handlers look it up there.
    ctx.addVariable(resultVarName, completableResult);

    sourceCallback.handle(input, ctx);

    return completableResult;
  }
}
