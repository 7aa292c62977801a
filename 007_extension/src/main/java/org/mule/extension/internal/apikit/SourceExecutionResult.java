/*
 * Pairs a flow's outcome, either output or error, with the source completion callback captured
 * when the flow finished.
 */
package org.mule.extension.internal.apikit;

import org.mule.runtime.api.functional.Either;
import org.mule.runtime.extension.api.runtime.source.SourceCompletionCallback;

public class SourceExecutionResult<Output> {

  /**
   * Left holds the output and right the error; the constructor overload chosen at the call site
   * decides which, and a null output still lands on the left.
   */
  private final Either<Output, Throwable> flowResult;
  private final SourceCompletionCallback callback;

  public SourceExecutionResult(Output flowResult, SourceCompletionCallback callback) {
    this.flowResult = Either.left(flowResult);
    this.callback = callback;
  }

  public SourceExecutionResult(Throwable error, SourceCompletionCallback callback) {
    this.flowResult = Either.right(error);
    this.callback = callback;
  }

  public Either<Output, Throwable> getFlowResult() {
    return flowResult;
  }

  public SourceCompletionCallback getCompletionCallback() {
    return callback;
  }
}
