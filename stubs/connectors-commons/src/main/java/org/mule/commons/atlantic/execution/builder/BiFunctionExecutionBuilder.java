package org.mule.commons.atlantic.execution.builder;

import org.mule.commons.atlantic.lambda.function.Function;
import org.mule.connectors.atlantic.commons.builder.execution.Execution;

/** Stand-in for the maker's execution step still waiting for 1 parameter(s); the last one runs the call. */
public final class BiFunctionExecutionBuilder<A, R> {

  private final Execution<R> execution;

  public BiFunctionExecutionBuilder(Execution<R> execution) {
    this.execution = execution;
  }

  public R withParam(A value) {
    return execution.with(() -> value).run();
  }

  public <X> R withParam(X value, Function<X, A> converter) {
    return execution.with(() -> converter.apply(value)).run();
  }
}
