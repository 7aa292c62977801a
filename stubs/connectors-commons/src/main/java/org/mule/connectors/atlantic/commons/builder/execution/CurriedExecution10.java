package org.mule.connectors.atlantic.commons.builder.execution;

import org.mule.connectors.atlantic.commons.builder.lambda.function.Function;

/** Stand-in for the maker's execution step still waiting for 10 parameter(s); the last one runs the call. */
public final class CurriedExecution10<A, B, C, D, E, F, G, H, I, J, R> {

  private final Execution<R> execution;

  public CurriedExecution10(Execution<R> execution) {
    this.execution = execution;
  }

  public CurriedExecution9<B, C, D, E, F, G, H, I, J, R> withParam(A value) {
    return new CurriedExecution9<>(execution.with(() -> value));
  }

  public <X> CurriedExecution9<B, C, D, E, F, G, H, I, J, R> withParam(X value, Function<X, A> converter) {
    return new CurriedExecution9<>(execution.with(() -> converter.apply(value)));
  }
}
