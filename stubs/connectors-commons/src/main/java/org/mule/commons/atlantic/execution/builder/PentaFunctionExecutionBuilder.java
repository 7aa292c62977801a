package org.mule.commons.atlantic.execution.builder;

import org.mule.commons.atlantic.lambda.function.Function;
import org.mule.connectors.atlantic.commons.builder.execution.Execution;

/** Stand-in for the maker's execution step still waiting for 4 parameter(s); the last one runs the call. */
public final class PentaFunctionExecutionBuilder<A, B, C, D, R> {

  private final Execution<R> execution;

  public PentaFunctionExecutionBuilder(Execution<R> execution) {
    this.execution = execution;
  }

  public TetraFunctionExecutionBuilder<B, C, D, R> withParam(A value) {
    return new TetraFunctionExecutionBuilder<>(execution.with(() -> value));
  }

  public <X> TetraFunctionExecutionBuilder<B, C, D, R> withParam(X value, Function<X, A> converter) {
    return new TetraFunctionExecutionBuilder<>(execution.with(() -> converter.apply(value)));
  }
}
