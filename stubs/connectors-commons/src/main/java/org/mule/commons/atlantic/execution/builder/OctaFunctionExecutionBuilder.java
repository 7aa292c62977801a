package org.mule.commons.atlantic.execution.builder;

import org.mule.commons.atlantic.lambda.function.Function;
import org.mule.connectors.atlantic.commons.builder.execution.Execution;

/** Stand-in for the maker's execution step still waiting for 7 parameter(s); the last one runs the call. */
public final class OctaFunctionExecutionBuilder<A, B, C, D, E, F, G, R> {

  private final Execution<R> execution;

  public OctaFunctionExecutionBuilder(Execution<R> execution) {
    this.execution = execution;
  }

  public HeptaFunctionExecutionBuilder<B, C, D, E, F, G, R> withParam(A value) {
    return new HeptaFunctionExecutionBuilder<>(execution.with(() -> value));
  }

  public <X> HeptaFunctionExecutionBuilder<B, C, D, E, F, G, R> withParam(X value, Function<X, A> converter) {
    return new HeptaFunctionExecutionBuilder<>(execution.with(() -> converter.apply(value)));
  }
}
