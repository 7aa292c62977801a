package org.mule.commons.atlantic.execution.builder;

import org.mule.commons.atlantic.lambda.function.Function;
import org.mule.connectors.atlantic.commons.builder.execution.Execution;

/** Stand-in for the maker's execution step still waiting for 2 parameter(s); the last one runs the call. */
public final class TriFunctionExecutionBuilder<A, B, R> {

  private final Execution<R> execution;

  public TriFunctionExecutionBuilder(Execution<R> execution) {
    this.execution = execution;
  }

  public BiFunctionExecutionBuilder<B, R> withParam(A value) {
    return new BiFunctionExecutionBuilder<>(execution.with(() -> value));
  }

  public <X> BiFunctionExecutionBuilder<B, R> withParam(X value, Function<X, A> converter) {
    return new BiFunctionExecutionBuilder<>(execution.with(() -> converter.apply(value)));
  }
}
