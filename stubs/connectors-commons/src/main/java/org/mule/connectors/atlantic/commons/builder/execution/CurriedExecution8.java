package org.mule.connectors.atlantic.commons.builder.execution;

import org.mule.connectors.atlantic.commons.builder.lambda.function.Function;

/** Stand-in for the maker's execution step still waiting for 8 parameter(s); the last one runs the call. */
public final class CurriedExecution8<A, B, C, D, E, F, G, H, R> {

  private final Execution<R> execution;

  public CurriedExecution8(Execution<R> execution) {
    this.execution = execution;
  }

  public CurriedExecution7<B, C, D, E, F, G, H, R> withParam(A value) {
    return new CurriedExecution7<>(execution.with(() -> value));
  }

  public <X> CurriedExecution7<B, C, D, E, F, G, H, R> withParam(X value, Function<X, A> converter) {
    return new CurriedExecution7<>(execution.with(() -> converter.apply(value)));
  }
}
