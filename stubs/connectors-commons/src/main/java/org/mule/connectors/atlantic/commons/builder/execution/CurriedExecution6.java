package org.mule.connectors.atlantic.commons.builder.execution;

import org.mule.connectors.atlantic.commons.builder.lambda.function.Function;

/** Stand-in for the maker's execution step still waiting for 6 parameter(s); the last one runs the call. */
public final class CurriedExecution6<A, B, C, D, E, F, R> {

  private final Execution<R> execution;

  public CurriedExecution6(Execution<R> execution) {
    this.execution = execution;
  }

  public CurriedExecution5<B, C, D, E, F, R> withParam(A value) {
    return new CurriedExecution5<>(execution.with(() -> value));
  }

  public <X> CurriedExecution5<B, C, D, E, F, R> withParam(X value, Function<X, A> converter) {
    return new CurriedExecution5<>(execution.with(() -> converter.apply(value)));
  }
}
