package org.mule.connectors.atlantic.commons.builder.execution;

import java.util.ArrayList;
import java.util.List;

/** Stand-in: one pending call of an execution builder, gathering its parameters until the last one arrives. */
final class Execution<R> {

  @FunctionalInterface
  interface Invoker<S, R> {

    R invoke(S service, Object[] values) throws Throwable;
  }

  @FunctionalInterface
  interface Value {

    Object get() throws Throwable;
  }

  private final ExecutionBuilder<?> builder;
  private final Invoker<Object, R> invoker;
  private final List<Value> values = new ArrayList<>();

  @SuppressWarnings("unchecked")
  <S> Execution(ExecutionBuilder<S> builder, Invoker<S, R> invoker) {
    this.builder = builder;
    this.invoker = (Invoker<Object, R>) invoker;
  }

  Execution<R> with(Value value) {
    values.add(value);
    return this;
  }

  R run() {
    try {
      Object[] arguments = new Object[values.size()];
      for (int i = 0; i < arguments.length; i++) {
        arguments[i] = values.get(i).get();
      }
      return invoker.invoke(builder.newService(), arguments);
    } catch (Throwable exception) {
      throw builder.handle(exception);
    }
  }
}
