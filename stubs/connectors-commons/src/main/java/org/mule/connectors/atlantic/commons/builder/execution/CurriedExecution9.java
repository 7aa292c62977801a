package org.mule.connectors.atlantic.commons.builder.execution;

import org.mule.connectors.atlantic.commons.builder.lambda.function.Function;

/** Stand-in for the maker's execution step still waiting for 9 parameter(s); the last one runs the call. */
public final class CurriedExecution9<A, B, C, D, E, F, G, H, I, R> {

  private final Execution<R> execution;

  public CurriedExecution9(Execution<R> execution) {
    this.execution = execution;
  }

  public CurriedExecution8<B, C, D, E, F, G, H, I, R> withParam(A value) {
    return new CurriedExecution8<>(execution.with(() -> value));
  }

  public <X> CurriedExecution8<B, C, D, E, F, G, H, I, R> withParam(X value, Function<X, A> converter) {
    return new CurriedExecution8<>(execution.with(() -> converter.apply(value)));
  }
}
