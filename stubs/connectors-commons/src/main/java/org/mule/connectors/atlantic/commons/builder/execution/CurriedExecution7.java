package org.mule.connectors.atlantic.commons.builder.execution;

import org.mule.connectors.atlantic.commons.builder.lambda.function.Function;

/** Stand-in for the maker's execution step still waiting for 7 parameter(s); the last one runs the call. */
public final class CurriedExecution7<A, B, C, D, E, F, G, R> {

  private final Execution<R> execution;

  public CurriedExecution7(Execution<R> execution) {
    this.execution = execution;
  }

  public CurriedExecution6<B, C, D, E, F, G, R> withParam(A value) {
    return new CurriedExecution6<>(execution.with(() -> value));
  }

  public <X> CurriedExecution6<B, C, D, E, F, G, R> withParam(X value, Function<X, A> converter) {
    return new CurriedExecution6<>(execution.with(() -> converter.apply(value)));
  }
}
