package org.mule.commons.atlantic.execution.builder;

import org.mule.commons.atlantic.lambda.function.Function;
import org.mule.connectors.atlantic.commons.builder.execution.Execution;

/** Stand-in for the maker's execution step still waiting for 10 parameter(s); the last one runs the call. */
public final class UndecaFunctionExecutionBuilder<A, B, C, D, E, F, G, H, I, J, R> {

  private final Execution<R> execution;

  public UndecaFunctionExecutionBuilder(Execution<R> execution) {
    this.execution = execution;
  }

  public DecaFunctionExecutionBuilder<B, C, D, E, F, G, H, I, J, R> withParam(A value) {
    return new DecaFunctionExecutionBuilder<>(execution.with(() -> value));
  }

  public <X> DecaFunctionExecutionBuilder<B, C, D, E, F, G, H, I, J, R> withParam(X value, Function<X, A> converter) {
    return new DecaFunctionExecutionBuilder<>(execution.with(() -> converter.apply(value)));
  }
}
