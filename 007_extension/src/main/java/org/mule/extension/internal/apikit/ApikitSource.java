/*
 * Bridges a flow-triggering source with a registry of executors: onStart registers a
 * SourceExecutor under the subclass's key, and each routed request receives a future that the
 * flow's outcome completes. The future travels in the callback context under a fixed variable
 * name. success and failure complete it with the output or error plus the completion callback,
 * while onError and onTerminate map runtime errors onto it. onStop removes the executor under the
 * same key.
 */
package org.mule.extension.internal.apikit;

import java.util.concurrent.CompletableFuture;

import javax.inject.Inject;

import org.mule.extension.GraphQLConfig;
import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.core.api.el.ExpressionManager;
import org.mule.runtime.extension.api.annotation.execution.OnError;
import org.mule.runtime.extension.api.annotation.execution.OnTerminate;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.runtime.source.Source;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;
import org.mule.runtime.extension.api.runtime.source.SourceCallbackContext;
import org.mule.runtime.extension.api.runtime.source.SourceCompletionCallback;
import org.mule.runtime.extension.api.runtime.source.SourceResult;

public abstract class ApikitSource<InputPayload, InputAttr, Output> extends Source<InputPayload, InputAttr> {

  /**
   * Variable name shared by the executor, which stores the future, and getCompletableResult, which
   * reads it back.
   */
  private final String COMPLETABLE_RESULT = "completableResult";

  @Config
  private GraphQLConfig config;

  @Inject
  private ExpressionManager expressionManager;

  /**
   * Must return an equal key in onStart and onStop, since registration and removal both look it up
   * in the registry.
   */
  protected abstract RoutingKey<InputPayload, InputAttr, Output> getKey();

  protected void success(Output responseContent, SourceCallbackContext callbackContext,
                         SourceCompletionCallback completionCallback) {
    CompletableFuture<SourceExecutionResult<Output>> completableResult = getCompletableResult(callbackContext);
    SourceExecutionResult<Output> executionResult = new SourceExecutionResult<>(responseContent, completionCallback);
    completableResult.complete(executionResult);
  }

  /**
   * Completes the request's future normally; the error travels inside the SourceExecutionResult,
   * so the future's own exceptional state is not used here.
   */
  protected void failure(Throwable error, SourceCallbackContext callbackContext,
                         SourceCompletionCallback completionCallback) {
    CompletableFuture<SourceExecutionResult<Output>> completableResult = getCompletableResult(callbackContext);
    completableResult.complete(new SourceExecutionResult<>(error, completionCallback));
  }

  @Override
  public void onStart(SourceCallback<InputPayload, InputAttr> sourceCallback) {
    SourceExecutor<InputPayload, InputAttr, Output> executor = new SourceExecutor<>(sourceCallback, COMPLETABLE_RESULT);
    config.getRegistry().registerSourceExecutor(getKey(), executor);
  }

  @Override
  public void onStop() {
    config.getRegistry().unregisterSourceExecutor(getKey());
  }

  @OnError
  public void onError(org.mule.runtime.api.message.Error error, SourceCallbackContext callbackContext,
                      SourceCompletionCallback completionCallback) {
    failure(error.getCause(), callbackContext, completionCallback);
  }

  @OnTerminate
  public void onTerminate(SourceResult sourceResult) {
    final CompletableFuture<SourceExecutionResult<Output>> completableResult =
        getCompletableResult(sourceResult.getSourceCallbackContext());
    if (completableResult != null) {
      // completeExceptionally has no effect on a future already completed by success or failure,
      // so these lines only matter when neither ran.
      sourceResult.getInvocationError().ifPresent(error -> completableResult.completeExceptionally(error.getCause()));
      sourceResult.getResponseError().ifPresent(error -> completableResult.completeExceptionally(error.getCause()));
    }
  }

  /**
   * Throws IllegalStateException when the context carries no future, which happens when the event
   * did not come through SourceExecutor.apply.
   */
  private CompletableFuture<SourceExecutionResult<Output>> getCompletableResult(SourceCallbackContext callbackContext) {
    return (CompletableFuture<SourceExecutionResult<Output>>) callbackContext.getVariable(COMPLETABLE_RESULT)
        .orElseThrow(() -> new IllegalStateException("Completable result not found in context"));
  }

  /**
   * Coerces a value to the requested data type by evaluating the bare payload expression with that
   * value bound as payload.
   */
  protected <T> TypedValue<T> convert(TypedValue<Object> payload, DataType dataType) {
    BindingContext context = BindingContext.builder()
        .addBinding("payload", payload)
        .build();

    return expressionManager.evaluate("#[payload]", dataType, context);
  }
}
