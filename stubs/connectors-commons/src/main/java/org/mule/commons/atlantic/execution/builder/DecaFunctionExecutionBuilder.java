package org.mule.commons.atlantic.execution.builder;

import org.mule.commons.atlantic.lambda.function.Function;
import org.mule.connectors.atlantic.commons.builder.execution.Execution;

/** Stand-in for the maker's execution step still waiting for 9 parameter(s); the last one runs the call. */
public final class DecaFunctionExecutionBuilder<A, B, C, D, E, F, G, H, I, R> {

  private final Execution<R> execution;

  public DecaFunctionExecutionBuilder(Execution<R> execution) {
    this.execution = execution;
  }

  public NonaFunctionExecutionBuilder<B, C, D, E, F, G, H, I, R> withParam(A value) {
    return new NonaFunctionExecutionBuilder<>(execution.with(() -> value));
  }

  public <X> NonaFunctionExecutionBuilder<B, C, D, E, F, G, H, I, R> withParam(X value, Function<X, A> converter) {
    return new NonaFunctionExecutionBuilder<>(execution.with(() -> converter.apply(value)));
  }
}
