package org.mule.connectors.atlantic.commons.builder.execution;

import org.mule.connectors.atlantic.commons.builder.lambda.function.Function;

/** Stand-in for the maker's execution step still waiting for 2 parameter(s); the last one runs the call. */
public final class CurriedExecution2<A, B, R> {

  private final Execution<R> execution;

  public CurriedExecution2(Execution<R> execution) {
    this.execution = execution;
  }

  public CurriedExecution1<B, R> withParam(A value) {
    return new CurriedExecution1<>(execution.with(() -> value));
  }

  public <X> CurriedExecution1<B, R> withParam(X value, Function<X, A> converter) {
    return new CurriedExecution1<>(execution.with(() -> converter.apply(value)));
  }
}
