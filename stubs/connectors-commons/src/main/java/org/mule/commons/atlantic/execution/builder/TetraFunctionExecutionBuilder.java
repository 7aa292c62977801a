package org.mule.commons.atlantic.execution.builder;

import org.mule.commons.atlantic.lambda.function.Function;
import org.mule.connectors.atlantic.commons.builder.execution.Execution;

/** Stand-in for the maker's execution step still waiting for 3 parameter(s); the last one runs the call. */
public final class TetraFunctionExecutionBuilder<A, B, C, R> {

  private final Execution<R> execution;

  public TetraFunctionExecutionBuilder(Execution<R> execution) {
    this.execution = execution;
  }

  public TriFunctionExecutionBuilder<B, C, R> withParam(A value) {
    return new TriFunctionExecutionBuilder<>(execution.with(() -> value));
  }

  public <X> TriFunctionExecutionBuilder<B, C, R> withParam(X value, Function<X, A> converter) {
    return new TriFunctionExecutionBuilder<>(execution.with(() -> converter.apply(value)));
  }
}
