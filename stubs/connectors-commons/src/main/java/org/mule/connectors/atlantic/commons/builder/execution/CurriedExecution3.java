package org.mule.connectors.atlantic.commons.builder.execution;

import org.mule.connectors.atlantic.commons.builder.lambda.function.Function;

/** Stand-in for the maker's execution step still waiting for 3 parameter(s); the last one runs the call. */
public final class CurriedExecution3<A, B, C, R> {

  private final Execution<R> execution;

  public CurriedExecution3(Execution<R> execution) {
    this.execution = execution;
  }

  public CurriedExecution2<B, C, R> withParam(A value) {
    return new CurriedExecution2<>(execution.with(() -> value));
  }

  public <X> CurriedExecution2<B, C, R> withParam(X value, Function<X, A> converter) {
    return new CurriedExecution2<>(execution.with(() -> converter.apply(value)));
  }
}
