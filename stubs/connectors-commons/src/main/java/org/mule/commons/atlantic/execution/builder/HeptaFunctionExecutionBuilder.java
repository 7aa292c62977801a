package org.mule.commons.atlantic.execution.builder;

import org.mule.commons.atlantic.lambda.function.Function;
import org.mule.connectors.atlantic.commons.builder.execution.Execution;

/** Stand-in for the maker's execution step still waiting for 6 parameter(s); the last one runs the call. */
public final class HeptaFunctionExecutionBuilder<A, B, C, D, E, F, R> {

  private final Execution<R> execution;

  public HeptaFunctionExecutionBuilder(Execution<R> execution) {
    this.execution = execution;
  }

  public HexaFunctionExecutionBuilder<B, C, D, E, F, R> withParam(A value) {
    return new HexaFunctionExecutionBuilder<>(execution.with(() -> value));
  }

  public <X> HexaFunctionExecutionBuilder<B, C, D, E, F, R> withParam(X value, Function<X, A> converter) {
    return new HexaFunctionExecutionBuilder<>(execution.with(() -> converter.apply(value)));
  }
}
