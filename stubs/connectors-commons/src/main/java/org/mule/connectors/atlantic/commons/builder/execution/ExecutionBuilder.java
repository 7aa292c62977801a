/*
 * Builds calls that create a service from the factory and run a given function on it, either at
 * once (the one-argument forms) or after every parameter has come in through the returned
 * CurriedExecution chain, with an optional result function applied to the function's output. All
 * of these calls share this builder's handler map through this::handle, which reads the map only
 * when a call runs, so handlers added after an execute call still apply to it.
 */
package org.mule.connectors.atlantic.commons.builder.execution;

import java.util.LinkedHashMap;
import java.util.Map;

import org.mule.connectors.atlantic.commons.builder.lambda.consumer.BiConsumer;
import org.mule.connectors.atlantic.commons.builder.lambda.consumer.Consumer;
import org.mule.connectors.atlantic.commons.builder.lambda.consumer.DecaConsumer;
import org.mule.connectors.atlantic.commons.builder.lambda.consumer.HeptaConsumer;
import org.mule.connectors.atlantic.commons.builder.lambda.consumer.HexaConsumer;
import org.mule.connectors.atlantic.commons.builder.lambda.consumer.NonaConsumer;
import org.mule.connectors.atlantic.commons.builder.lambda.consumer.OctaConsumer;
import org.mule.connectors.atlantic.commons.builder.lambda.consumer.PentaConsumer;
import org.mule.connectors.atlantic.commons.builder.lambda.consumer.TetraConsumer;
import org.mule.connectors.atlantic.commons.builder.lambda.consumer.TriConsumer;
import org.mule.connectors.atlantic.commons.builder.lambda.consumer.UndecaConsumer;
import org.mule.connectors.atlantic.commons.builder.lambda.function.BiFunction;
import org.mule.connectors.atlantic.commons.builder.lambda.function.DecaFunction;
import org.mule.connectors.atlantic.commons.builder.lambda.function.Function;
import org.mule.connectors.atlantic.commons.builder.lambda.function.HeptaFunction;
import org.mule.connectors.atlantic.commons.builder.lambda.function.HexaFunction;
import org.mule.connectors.atlantic.commons.builder.lambda.function.NonaFunction;
import org.mule.connectors.atlantic.commons.builder.lambda.function.OctaFunction;
import org.mule.connectors.atlantic.commons.builder.lambda.function.PentaFunction;
import org.mule.connectors.atlantic.commons.builder.lambda.function.TetraFunction;
import org.mule.connectors.atlantic.commons.builder.lambda.function.TriFunction;
import org.mule.connectors.atlantic.commons.builder.lambda.function.UndecaFunction;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.extension.api.error.MuleErrors;
import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * Stand-in for the maker's execution builder: builds the service, calls the given function with the
 * parameters added by withParam, and sends a thrown exception to the handler registered for its closest class.
 */
public class ExecutionBuilder<S> {

  private final Execution.Service<S> serviceFactory;
  private final Map<Class<?>, Consumer<Throwable>> handlers = new LinkedHashMap<>();

  public ExecutionBuilder(Execution.Service<S> serviceFactory) {
    this.serviceFactory = serviceFactory;
  }

  @SuppressWarnings("unchecked")
  public <E extends Throwable> ExecutionBuilder<S> withExceptionHandler(Class<E> exceptionClass, Consumer<E> handler) {
    // A second handler for the same class replaces the first, and keys are matched by exact class
    // against a thrown exception's superclass chain.
    handlers.put(exceptionClass, (Consumer<Throwable>) handler);
    return this;
  }

  public void execute(Consumer<S> function) {
    new Execution<Void>(serviceFactory, this::handle, (s, v) -> {
      function.accept(s);
      return null;
    }).run();
  }

  public <R> R execute(Function<S, R> function) {
    return new Execution<R>(serviceFactory, this::handle, (s, v) -> function.apply(s)).run();
  }

  public <R, O> O execute(Function<S, R> function, Function<R, O> resultFunction) {
    return new Execution<O>(serviceFactory, this::handle, (s, v) -> resultFunction.apply(function.apply(s))).run();
  }

  @SuppressWarnings("unchecked")
  public <A> CurriedExecution1<A, Void> execute(BiConsumer<S, A> function) {
    // The values arrive in the order of the withParam calls, index 0 first; the cast is unchecked,
    // so a value of the wrong type fails with a ClassCastException during run, which then goes
    // through handle like any other throw.
    return new CurriedExecution1<>(new Execution<Void>(serviceFactory, this::handle, (s, v) -> {
      function.accept(s, (A) v[0]);
      return null;
    }));
  }

  @SuppressWarnings("unchecked")
  public <A, R> CurriedExecution1<A, R> execute(BiFunction<S, A, R> function) {
    return new CurriedExecution1<>(new Execution<R>(serviceFactory, this::handle, (s, v) -> function.apply(s, (A) v[0])));
  }

  @SuppressWarnings("unchecked")
  public <A, R, O> CurriedExecution1<A, O> execute(BiFunction<S, A, R> function,
      Function<R, O> resultFunction) {
    return new CurriedExecution1<>(new Execution<O>(serviceFactory, this::handle, (s, v) -> resultFunction.apply(function.apply(s, (A) v[0]))));
  }

  @SuppressWarnings("unchecked")
  public <A, B> CurriedExecution2<A, B, Void> execute(TriConsumer<S, A, B> function) {
    return new CurriedExecution2<>(new Execution<Void>(serviceFactory, this::handle, (s, v) -> {
      function.accept(s, (A) v[0], (B) v[1]);
      return null;
    }));
  }

  @SuppressWarnings("unchecked")
  public <A, B, R> CurriedExecution2<A, B, R> execute(TriFunction<S, A, B, R> function) {
    return new CurriedExecution2<>(new Execution<R>(serviceFactory, this::handle, (s, v) -> function.apply(s, (A) v[0], (B) v[1])));
  }

  @SuppressWarnings("unchecked")
  public <A, B, R, O> CurriedExecution2<A, B, O> execute(TriFunction<S, A, B, R> function,
      Function<R, O> resultFunction) {
    return new CurriedExecution2<>(new Execution<O>(serviceFactory, this::handle, (s, v) -> resultFunction.apply(function.apply(s, (A) v[0], (B) v[1]))));
  }

  @SuppressWarnings("unchecked")
  public <A, B, C> CurriedExecution3<A, B, C, Void> execute(TetraConsumer<S, A, B, C> function) {
    return new CurriedExecution3<>(new Execution<Void>(serviceFactory, this::handle, (s, v) -> {
      function.accept(s, (A) v[0], (B) v[1], (C) v[2]);
      return null;
    }));
  }

  @SuppressWarnings("unchecked")
  public <A, B, C, R> CurriedExecution3<A, B, C, R> execute(TetraFunction<S, A, B, C, R> function) {
    return new CurriedExecution3<>(new Execution<R>(serviceFactory, this::handle, (s, v) -> function.apply(s, (A) v[0], (B) v[1], (C) v[2])));
  }

  @SuppressWarnings("unchecked")
  public <A, B, C, R, O> CurriedExecution3<A, B, C, O> execute(TetraFunction<S, A, B, C, R> function,
      Function<R, O> resultFunction) {
    return new CurriedExecution3<>(new Execution<O>(serviceFactory, this::handle, (s, v) -> resultFunction.apply(function.apply(s, (A) v[0], (B) v[1], (C) v[2]))));
  }

  @SuppressWarnings("unchecked")
  public <A, B, C, D> CurriedExecution4<A, B, C, D, Void> execute(PentaConsumer<S, A, B, C, D> function) {
    return new CurriedExecution4<>(new Execution<Void>(serviceFactory, this::handle, (s, v) -> {
      function.accept(s, (A) v[0], (B) v[1], (C) v[2], (D) v[3]);
      return null;
    }));
  }

  @SuppressWarnings("unchecked")
  public <A, B, C, D, R> CurriedExecution4<A, B, C, D, R> execute(PentaFunction<S, A, B, C, D, R> function) {
    return new CurriedExecution4<>(new Execution<R>(serviceFactory, this::handle, (s, v) -> function.apply(s, (A) v[0], (B) v[1], (C) v[2], (D) v[3])));
  }

  @SuppressWarnings("unchecked")
  public <A, B, C, D, R, O> CurriedExecution4<A, B, C, D, O> execute(PentaFunction<S, A, B, C, D, R> function,
      Function<R, O> resultFunction) {
    return new CurriedExecution4<>(new Execution<O>(serviceFactory, this::handle, (s, v) -> resultFunction.apply(function.apply(s, (A) v[0], (B) v[1], (C) v[2], (D) v[3]))));
  }

  @SuppressWarnings("unchecked")
  public <A, B, C, D, E> CurriedExecution5<A, B, C, D, E, Void> execute(HexaConsumer<S, A, B, C, D, E> function) {
    return new CurriedExecution5<>(new Execution<Void>(serviceFactory, this::handle, (s, v) -> {
      function.accept(s, (A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4]);
      return null;
    }));
  }

  @SuppressWarnings("unchecked")
  public <A, B, C, D, E, R> CurriedExecution5<A, B, C, D, E, R> execute(HexaFunction<S, A, B, C, D, E, R> function) {
    return new CurriedExecution5<>(new Execution<R>(serviceFactory, this::handle, (s, v) -> function.apply(s, (A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4])));
  }

  @SuppressWarnings("unchecked")
  public <A, B, C, D, E, R, O> CurriedExecution5<A, B, C, D, E, O> execute(HexaFunction<S, A, B, C, D, E, R> function,
      Function<R, O> resultFunction) {
    return new CurriedExecution5<>(new Execution<O>(serviceFactory, this::handle, (s, v) -> resultFunction.apply(function.apply(s, (A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4]))));
  }

  @SuppressWarnings("unchecked")
  public <A, B, C, D, E, F> CurriedExecution6<A, B, C, D, E, F, Void> execute(HeptaConsumer<S, A, B, C, D, E, F> function) {
    return new CurriedExecution6<>(new Execution<Void>(serviceFactory, this::handle, (s, v) -> {
      function.accept(s, (A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4], (F) v[5]);
      return null;
    }));
  }

  @SuppressWarnings("unchecked")
  public <A, B, C, D, E, F, R> CurriedExecution6<A, B, C, D, E, F, R> execute(HeptaFunction<S, A, B, C, D, E, F, R> function) {
    return new CurriedExecution6<>(new Execution<R>(serviceFactory, this::handle, (s, v) -> function.apply(s, (A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4], (F) v[5])));
  }

  @SuppressWarnings("unchecked")
  public <A, B, C, D, E, F, R, O> CurriedExecution6<A, B, C, D, E, F, O> execute(HeptaFunction<S, A, B, C, D, E, F, R> function,
      Function<R, O> resultFunction) {
    return new CurriedExecution6<>(new Execution<O>(serviceFactory, this::handle, (s, v) -> resultFunction.apply(function.apply(s, (A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4], (F) v[5]))));
  }

  @SuppressWarnings("unchecked")
  public <A, B, C, D, E, F, G> CurriedExecution7<A, B, C, D, E, F, G, Void> execute(OctaConsumer<S, A, B, C, D, E, F, G> function) {
    return new CurriedExecution7<>(new Execution<Void>(serviceFactory, this::handle, (s, v) -> {
      function.accept(s, (A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4], (F) v[5], (G) v[6]);
      return null;
    }));
  }

  @SuppressWarnings("unchecked")
  public <A, B, C, D, E, F, G, R> CurriedExecution7<A, B, C, D, E, F, G, R> execute(OctaFunction<S, A, B, C, D, E, F, G, R> function) {
    return new CurriedExecution7<>(new Execution<R>(serviceFactory, this::handle, (s, v) -> function.apply(s, (A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4], (F) v[5], (G) v[6])));
  }

  @SuppressWarnings("unchecked")
  public <A, B, C, D, E, F, G, R, O> CurriedExecution7<A, B, C, D, E, F, G, O> execute(OctaFunction<S, A, B, C, D, E, F, G, R> function,
      Function<R, O> resultFunction) {
    return new CurriedExecution7<>(new Execution<O>(serviceFactory, this::handle, (s, v) -> resultFunction.apply(function.apply(s, (A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4], (F) v[5], (G) v[6]))));
  }

  @SuppressWarnings("unchecked")
  public <A, B, C, D, E, F, G, H> CurriedExecution8<A, B, C, D, E, F, G, H, Void> execute(NonaConsumer<S, A, B, C, D, E, F, G, H> function) {
    return new CurriedExecution8<>(new Execution<Void>(serviceFactory, this::handle, (s, v) -> {
      function.accept(s, (A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4], (F) v[5], (G) v[6], (H) v[7]);
      return null;
    }));
  }

  @SuppressWarnings("unchecked")
  public <A, B, C, D, E, F, G, H, R> CurriedExecution8<A, B, C, D, E, F, G, H, R> execute(NonaFunction<S, A, B, C, D, E, F, G, H, R> function) {
    return new CurriedExecution8<>(new Execution<R>(serviceFactory, this::handle, (s, v) -> function.apply(s, (A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4], (F) v[5], (G) v[6], (H) v[7])));
  }

  @SuppressWarnings("unchecked")
  public <A, B, C, D, E, F, G, H, R, O> CurriedExecution8<A, B, C, D, E, F, G, H, O> execute(NonaFunction<S, A, B, C, D, E, F, G, H, R> function,
      Function<R, O> resultFunction) {
    return new CurriedExecution8<>(new Execution<O>(serviceFactory, this::handle, (s, v) -> resultFunction.apply(function.apply(s, (A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4], (F) v[5], (G) v[6], (H) v[7]))));
  }

  @SuppressWarnings("unchecked")
  public <A, B, C, D, E, F, G, H, I> CurriedExecution9<A, B, C, D, E, F, G, H, I, Void> execute(DecaConsumer<S, A, B, C, D, E, F, G, H, I> function) {
    return new CurriedExecution9<>(new Execution<Void>(serviceFactory, this::handle, (s, v) -> {
      function.accept(s, (A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4], (F) v[5], (G) v[6], (H) v[7], (I) v[8]);
      return null;
    }));
  }

  @SuppressWarnings("unchecked")
  public <A, B, C, D, E, F, G, H, I, R> CurriedExecution9<A, B, C, D, E, F, G, H, I, R> execute(DecaFunction<S, A, B, C, D, E, F, G, H, I, R> function) {
    return new CurriedExecution9<>(new Execution<R>(serviceFactory, this::handle, (s, v) -> function.apply(s, (A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4], (F) v[5], (G) v[6], (H) v[7], (I) v[8])));
  }

  @SuppressWarnings("unchecked")
  public <A, B, C, D, E, F, G, H, I, R, O> CurriedExecution9<A, B, C, D, E, F, G, H, I, O> execute(DecaFunction<S, A, B, C, D, E, F, G, H, I, R> function,
      Function<R, O> resultFunction) {
    return new CurriedExecution9<>(new Execution<O>(serviceFactory, this::handle, (s, v) -> resultFunction.apply(function.apply(s, (A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4], (F) v[5], (G) v[6], (H) v[7], (I) v[8]))));
  }

  @SuppressWarnings("unchecked")
  public <A, B, C, D, E, F, G, H, I, J> CurriedExecution10<A, B, C, D, E, F, G, H, I, J, Void> execute(UndecaConsumer<S, A, B, C, D, E, F, G, H, I, J> function) {
    return new CurriedExecution10<>(new Execution<Void>(serviceFactory, this::handle, (s, v) -> {
      function.accept(s, (A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4], (F) v[5], (G) v[6], (H) v[7], (I) v[8], (J) v[9]);
      return null;
    }));
  }

  @SuppressWarnings("unchecked")
  public <A, B, C, D, E, F, G, H, I, J, R> CurriedExecution10<A, B, C, D, E, F, G, H, I, J, R> execute(UndecaFunction<S, A, B, C, D, E, F, G, H, I, J, R> function) {
    return new CurriedExecution10<>(new Execution<R>(serviceFactory, this::handle, (s, v) -> function.apply(s, (A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4], (F) v[5], (G) v[6], (H) v[7], (I) v[8], (J) v[9])));
  }

  @SuppressWarnings("unchecked")
  public <A, B, C, D, E, F, G, H, I, J, R, O> CurriedExecution10<A, B, C, D, E, F, G, H, I, J, O> execute(UndecaFunction<S, A, B, C, D, E, F, G, H, I, J, R> function,
      Function<R, O> resultFunction) {
    return new CurriedExecution10<>(new Execution<O>(serviceFactory, this::handle, (s, v) -> resultFunction.apply(function.apply(s, (A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4], (F) v[5], (G) v[6], (H) v[7], (I) v[8], (J) v[9]))));
  }

  /**
   * Runs the handler of the closest registered class of the exception; what it throws (or, when it throws
   * nothing, the exception itself) goes on: unchecked as is, checked ones as a ModuleException.
   */
  private RuntimeException handle(Throwable exception) {
    Throwable outcome = exception;
    // The search goes from the thrown class up through its superclasses and stops at the first
    // hit. For example, with a handler only for IOException, a FileNotFoundException misses on its
    // own class and then matches IOException.
    for (Class<?> type = exception.getClass(); type != null; type = type.getSuperclass()) {
      Consumer<Throwable> handler = handlers.get(type);
      if (handler != null) {
        try {
          handler.accept(exception);
        } catch (Throwable thrown) {
          outcome = thrown;
        }
        break;
      }
    }
    // An Error is thrown from here rather than returned, so it leaves Execution.run as it is.
    if (outcome instanceof Error) {
      throw (Error) outcome;
    }
    if (outcome instanceof RuntimeException) {
      return (RuntimeException) outcome;
    }
    // In the example above, a handler that returns normally leaves the checked
    // FileNotFoundException as the outcome, so it is wrapped with UNKNOWN; a handler that throws a
    // ConnectionException gives CONNECTIVITY instead.
    return new ModuleException(outcome instanceof ConnectionException ? MuleErrors.CONNECTIVITY : MuleErrors.UNKNOWN,
                               outcome);
  }
}
