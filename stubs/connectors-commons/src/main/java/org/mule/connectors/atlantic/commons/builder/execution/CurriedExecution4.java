package org.mule.connectors.atlantic.commons.builder.execution;

import org.mule.connectors.atlantic.commons.builder.lambda.function.Function;

/** Stand-in for the maker's execution step still waiting for 4 parameter(s); the last one runs the call. */
public final class CurriedExecution4<A, B, C, D, R> {

  private final Execution<R> execution;

  public CurriedExecution4(Execution<R> execution) {
    this.execution = execution;
  }

  public CurriedExecution3<B, C, D, R> withParam(A value) {
    return new CurriedExecution3<>(execution.with(() -> value));
  }

  public <X> CurriedExecution3<B, C, D, R> withParam(X value, Function<X, A> converter) {
    return new CurriedExecution3<>(execution.with(() -> converter.apply(value)));
  }
}
