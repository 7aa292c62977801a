package org.mule.connectors.atlantic.commons.builder.execution;

import org.mule.connectors.atlantic.commons.builder.lambda.function.Function;

/** Stand-in for the maker's execution step still waiting for 5 parameter(s); the last one runs the call. */
public final class CurriedExecution5<A, B, C, D, E, R> {

  private final Execution<R> execution;

  public CurriedExecution5(Execution<R> execution) {
    this.execution = execution;
  }

  public CurriedExecution4<B, C, D, E, R> withParam(A value) {
    return new CurriedExecution4<>(execution.with(() -> value));
  }

  public <X> CurriedExecution4<B, C, D, E, R> withParam(X value, Function<X, A> converter) {
    return new CurriedExecution4<>(execution.with(() -> converter.apply(value)));
  }
}
