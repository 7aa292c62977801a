package org.mule.connectors.atlantic.commons.builder.execution;

import org.mule.connectors.atlantic.commons.builder.lambda.function.Function;

/** Stand-in for the maker's curried execution step still waiting for 8 parameter(s). */
public final class CurriedExecution8<A, B, C, D, E, F, G, H, R> {

  private final Execution<R> execution;

  CurriedExecution8(Execution<R> execution) {
    this.execution = execution;
  }

  public CurriedExecution7<B, C, D, E, F, G, H, R> withParam(A value) {
    return new CurriedExecution7<>(execution.with(() -> value));
  }

  public <X> CurriedExecution7<B, C, D, E, F, G, H, R> withParam(X value, Function<X, A> converter) {
    return new CurriedExecution7<>(execution.with(() -> converter.apply(value)));
  }
}
