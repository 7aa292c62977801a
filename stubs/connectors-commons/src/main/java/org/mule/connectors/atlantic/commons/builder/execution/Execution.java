package org.mule.connectors.atlantic.commons.builder.execution;

import java.util.ArrayList;
import java.util.List;

/** Stand-in: one pending call of an execution builder (of both builder families), gathering its parameters until the last one arrives. */
public final class Execution<R> {

  /** Makes the service of the call. */
  @FunctionalInterface
  public interface Service<S> {

    S create() throws Throwable;
  }

  /** Turns what the call threw into what the operation throws. */
  @FunctionalInterface
  public interface Handler {

    RuntimeException handle(Throwable exception);
  }

  /** Calls the function on the service with the gathered values. */
  @FunctionalInterface
  public interface Invoker<S, R> {

    R invoke(S service, Object[] values) throws Throwable;
  }

  /** One parameter's value, read when the call runs. */
  @FunctionalInterface
  public interface Value {

    Object get() throws Throwable;
  }

  private final Service<?> service;
  private final Handler handler;
  private final Invoker<Object, R> invoker;
  private final List<Value> values = new ArrayList<>();

  @SuppressWarnings("unchecked")
  public <S> Execution(Service<S> service, Handler handler, Invoker<S, R> invoker) {
    this.service = service;
    this.handler = handler;
    this.invoker = (Invoker<Object, R>) invoker;
  }

  public Execution<R> with(Value value) {
    values.add(value);
    return this;
  }

  public R run() {
    try {
      Object[] arguments = new Object[values.size()];
      for (int i = 0; i < arguments.length; i++) {
        arguments[i] = values.get(i).get();
      }
      return invoker.invoke(service.create(), arguments);
    } catch (Throwable exception) {
      throw handler.handle(exception);
    }
  }
}
