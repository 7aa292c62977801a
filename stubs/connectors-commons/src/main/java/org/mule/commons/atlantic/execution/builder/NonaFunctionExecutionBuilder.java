package org.mule.commons.atlantic.execution.builder;

import org.mule.commons.atlantic.lambda.function.Function;
import org.mule.connectors.atlantic.commons.builder.execution.Execution;

/** Stand-in for the maker's execution step still waiting for 8 parameter(s); the last one runs the call. */
public final class NonaFunctionExecutionBuilder<A, B, C, D, E, F, G, H, R> {

  private final Execution<R> execution;

  public NonaFunctionExecutionBuilder(Execution<R> execution) {
    this.execution = execution;
  }

  public OctaFunctionExecutionBuilder<B, C, D, E, F, G, H, R> withParam(A value) {
    return new OctaFunctionExecutionBuilder<>(execution.with(() -> value));
  }

  public <X> OctaFunctionExecutionBuilder<B, C, D, E, F, G, H, R> withParam(X value, Function<X, A> converter) {
    return new OctaFunctionExecutionBuilder<>(execution.with(() -> converter.apply(value)));
  }
}
