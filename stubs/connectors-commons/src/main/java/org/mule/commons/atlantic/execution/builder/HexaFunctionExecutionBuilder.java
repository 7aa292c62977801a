package org.mule.commons.atlantic.execution.builder;

import org.mule.commons.atlantic.lambda.function.Function;
import org.mule.connectors.atlantic.commons.builder.execution.Execution;

/** Stand-in for the maker's execution step still waiting for 5 parameter(s); the last one runs the call. */
public final class HexaFunctionExecutionBuilder<A, B, C, D, E, R> {

  private final Execution<R> execution;

  public HexaFunctionExecutionBuilder(Execution<R> execution) {
    this.execution = execution;
  }

  public PentaFunctionExecutionBuilder<B, C, D, E, R> withParam(A value) {
    return new PentaFunctionExecutionBuilder<>(execution.with(() -> value));
  }

  public <X> PentaFunctionExecutionBuilder<B, C, D, E, R> withParam(X value, Function<X, A> converter) {
    return new PentaFunctionExecutionBuilder<>(execution.with(() -> converter.apply(value)));
  }
}
