package org.mule.commons.atlantic.execution.builder.factory;

import java.util.LinkedHashMap;
import java.util.Map;

import org.mule.commons.atlantic.execution.builder.BiFunctionExecutionBuilder;
import org.mule.commons.atlantic.execution.builder.DecaFunctionExecutionBuilder;
import org.mule.commons.atlantic.execution.builder.HeptaFunctionExecutionBuilder;
import org.mule.commons.atlantic.execution.builder.HexaFunctionExecutionBuilder;
import org.mule.commons.atlantic.execution.builder.NonaFunctionExecutionBuilder;
import org.mule.commons.atlantic.execution.builder.OctaFunctionExecutionBuilder;
import org.mule.commons.atlantic.execution.builder.PentaFunctionExecutionBuilder;
import org.mule.commons.atlantic.execution.builder.TetraFunctionExecutionBuilder;
import org.mule.commons.atlantic.execution.builder.TriFunctionExecutionBuilder;
import org.mule.commons.atlantic.execution.builder.UndecaFunctionExecutionBuilder;
import org.mule.commons.atlantic.execution.parser.Parser;
import org.mule.commons.atlantic.lambda.consumer.BiConsumer;
import org.mule.commons.atlantic.lambda.consumer.Consumer;
import org.mule.commons.atlantic.lambda.consumer.DecaConsumer;
import org.mule.commons.atlantic.lambda.consumer.HeptaConsumer;
import org.mule.commons.atlantic.lambda.consumer.HexaConsumer;
import org.mule.commons.atlantic.lambda.consumer.NonaConsumer;
import org.mule.commons.atlantic.lambda.consumer.OctaConsumer;
import org.mule.commons.atlantic.lambda.consumer.PentaConsumer;
import org.mule.commons.atlantic.lambda.consumer.TetraConsumer;
import org.mule.commons.atlantic.lambda.consumer.TriConsumer;
import org.mule.commons.atlantic.lambda.consumer.UndecaConsumer;
import org.mule.commons.atlantic.lambda.function.BiFunction;
import org.mule.commons.atlantic.lambda.function.DecaFunction;
import org.mule.commons.atlantic.lambda.function.Function;
import org.mule.commons.atlantic.lambda.function.HeptaFunction;
import org.mule.commons.atlantic.lambda.function.HexaFunction;
import org.mule.commons.atlantic.lambda.function.NonaFunction;
import org.mule.commons.atlantic.lambda.function.OctaFunction;
import org.mule.commons.atlantic.lambda.function.PentaFunction;
import org.mule.commons.atlantic.lambda.function.TetraFunction;
import org.mule.commons.atlantic.lambda.function.TriFunction;
import org.mule.commons.atlantic.lambda.function.UndecaFunction;
import org.mule.connectors.atlantic.commons.builder.execution.Execution;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.extension.api.error.MuleErrors;
import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * Stand-in for the maker's instance execution builder factory: builds the service, calls the given function with the
 * parameters added by withParam, and sends a thrown exception to the handler registered for its closest class.
 */
public class InstanceExecutionBuilderFactory<S, RESULT> {

  private final Execution.Service<S> serviceFactory;
  private final Map<Class<?>, Consumer<Throwable>> handlers = new LinkedHashMap<>();

  public InstanceExecutionBuilderFactory(Execution.Service<S> serviceFactory) {
    this.serviceFactory = serviceFactory;
  }

  @SuppressWarnings("unchecked")
  public <E extends Throwable> InstanceExecutionBuilderFactory<S, RESULT> withExceptionHandler(Class<E> exceptionClass, Consumer<E> handler) {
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

  public <R, O> O execute(Function<S, R> function, Parser<R, O> resultFunction) {
    return new Execution<O>(serviceFactory, this::handle, (s, v) -> resultFunction.apply(function.apply(s))).run();
  }

  @SuppressWarnings("unchecked")
  public <A> BiFunctionExecutionBuilder<A, Void> execute(BiConsumer<S, A> function) {
    return new BiFunctionExecutionBuilder<>(new Execution<Void>(serviceFactory, this::handle, (s, v) -> {
      function.accept(s, (A) v[0]);
      return null;
    }));
  }

  @SuppressWarnings("unchecked")
  public <A, R> BiFunctionExecutionBuilder<A, R> execute(BiFunction<S, A, R> function) {
    return new BiFunctionExecutionBuilder<>(new Execution<R>(serviceFactory, this::handle, (s, v) -> function.apply(s, (A) v[0])));
  }

  @SuppressWarnings("unchecked")
  public <A, R, O> BiFunctionExecutionBuilder<A, O> execute(BiFunction<S, A, R> function,
      Parser<R, O> resultFunction) {
    return new BiFunctionExecutionBuilder<>(new Execution<O>(serviceFactory, this::handle, (s, v) -> resultFunction.apply(function.apply(s, (A) v[0]))));
  }

  @SuppressWarnings("unchecked")
  public <A, B> TriFunctionExecutionBuilder<A, B, Void> execute(TriConsumer<S, A, B> function) {
    return new TriFunctionExecutionBuilder<>(new Execution<Void>(serviceFactory, this::handle, (s, v) -> {
      function.accept(s, (A) v[0], (B) v[1]);
      return null;
    }));
  }

  @SuppressWarnings("unchecked")
  public <A, B, R> TriFunctionExecutionBuilder<A, B, R> execute(TriFunction<S, A, B, R> function) {
    return new TriFunctionExecutionBuilder<>(new Execution<R>(serviceFactory, this::handle, (s, v) -> function.apply(s, (A) v[0], (B) v[1])));
  }

  @SuppressWarnings("unchecked")
  public <A, B, R, O> TriFunctionExecutionBuilder<A, B, O> execute(TriFunction<S, A, B, R> function,
      Parser<R, O> resultFunction) {
    return new TriFunctionExecutionBuilder<>(new Execution<O>(serviceFactory, this::handle, (s, v) -> resultFunction.apply(function.apply(s, (A) v[0], (B) v[1]))));
  }

  @SuppressWarnings("unchecked")
  public <A, B, C> TetraFunctionExecutionBuilder<A, B, C, Void> execute(TetraConsumer<S, A, B, C> function) {
    return new TetraFunctionExecutionBuilder<>(new Execution<Void>(serviceFactory, this::handle, (s, v) -> {
      function.accept(s, (A) v[0], (B) v[1], (C) v[2]);
      return null;
    }));
  }

  @SuppressWarnings("unchecked")
  public <A, B, C, R> TetraFunctionExecutionBuilder<A, B, C, R> execute(TetraFunction<S, A, B, C, R> function) {
    return new TetraFunctionExecutionBuilder<>(new Execution<R>(serviceFactory, this::handle, (s, v) -> function.apply(s, (A) v[0], (B) v[1], (C) v[2])));
  }

  @SuppressWarnings("unchecked")
  public <A, B, C, R, O> TetraFunctionExecutionBuilder<A, B, C, O> execute(TetraFunction<S, A, B, C, R> function,
      Parser<R, O> resultFunction) {
    return new TetraFunctionExecutionBuilder<>(new Execution<O>(serviceFactory, this::handle, (s, v) -> resultFunction.apply(function.apply(s, (A) v[0], (B) v[1], (C) v[2]))));
  }

  @SuppressWarnings("unchecked")
  public <A, B, C, D> PentaFunctionExecutionBuilder<A, B, C, D, Void> execute(PentaConsumer<S, A, B, C, D> function) {
    return new PentaFunctionExecutionBuilder<>(new Execution<Void>(serviceFactory, this::handle, (s, v) -> {
      function.accept(s, (A) v[0], (B) v[1], (C) v[2], (D) v[3]);
      return null;
    }));
  }

  @SuppressWarnings("unchecked")
  public <A, B, C, D, R> PentaFunctionExecutionBuilder<A, B, C, D, R> execute(PentaFunction<S, A, B, C, D, R> function) {
    return new PentaFunctionExecutionBuilder<>(new Execution<R>(serviceFactory, this::handle, (s, v) -> function.apply(s, (A) v[0], (B) v[1], (C) v[2], (D) v[3])));
  }

  @SuppressWarnings("unchecked")
  public <A, B, C, D, R, O> PentaFunctionExecutionBuilder<A, B, C, D, O> execute(PentaFunction<S, A, B, C, D, R> function,
      Parser<R, O> resultFunction) {
    return new PentaFunctionExecutionBuilder<>(new Execution<O>(serviceFactory, this::handle, (s, v) -> resultFunction.apply(function.apply(s, (A) v[0], (B) v[1], (C) v[2], (D) v[3]))));
  }

  @SuppressWarnings("unchecked")
  public <A, B, C, D, E> HexaFunctionExecutionBuilder<A, B, C, D, E, Void> execute(HexaConsumer<S, A, B, C, D, E> function) {
    return new HexaFunctionExecutionBuilder<>(new Execution<Void>(serviceFactory, this::handle, (s, v) -> {
      function.accept(s, (A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4]);
      return null;
    }));
  }

  @SuppressWarnings("unchecked")
  public <A, B, C, D, E, R> HexaFunctionExecutionBuilder<A, B, C, D, E, R> execute(HexaFunction<S, A, B, C, D, E, R> function) {
    return new HexaFunctionExecutionBuilder<>(new Execution<R>(serviceFactory, this::handle, (s, v) -> function.apply(s, (A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4])));
  }

  @SuppressWarnings("unchecked")
  public <A, B, C, D, E, R, O> HexaFunctionExecutionBuilder<A, B, C, D, E, O> execute(HexaFunction<S, A, B, C, D, E, R> function,
      Parser<R, O> resultFunction) {
    return new HexaFunctionExecutionBuilder<>(new Execution<O>(serviceFactory, this::handle, (s, v) -> resultFunction.apply(function.apply(s, (A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4]))));
  }

  @SuppressWarnings("unchecked")
  public <A, B, C, D, E, F> HeptaFunctionExecutionBuilder<A, B, C, D, E, F, Void> execute(HeptaConsumer<S, A, B, C, D, E, F> function) {
    return new HeptaFunctionExecutionBuilder<>(new Execution<Void>(serviceFactory, this::handle, (s, v) -> {
      function.accept(s, (A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4], (F) v[5]);
      return null;
    }));
  }

  @SuppressWarnings("unchecked")
  public <A, B, C, D, E, F, R> HeptaFunctionExecutionBuilder<A, B, C, D, E, F, R> execute(HeptaFunction<S, A, B, C, D, E, F, R> function) {
    return new HeptaFunctionExecutionBuilder<>(new Execution<R>(serviceFactory, this::handle, (s, v) -> function.apply(s, (A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4], (F) v[5])));
  }

  @SuppressWarnings("unchecked")
  public <A, B, C, D, E, F, R, O> HeptaFunctionExecutionBuilder<A, B, C, D, E, F, O> execute(HeptaFunction<S, A, B, C, D, E, F, R> function,
      Parser<R, O> resultFunction) {
    return new HeptaFunctionExecutionBuilder<>(new Execution<O>(serviceFactory, this::handle, (s, v) -> resultFunction.apply(function.apply(s, (A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4], (F) v[5]))));
  }

  @SuppressWarnings("unchecked")
  public <A, B, C, D, E, F, G> OctaFunctionExecutionBuilder<A, B, C, D, E, F, G, Void> execute(OctaConsumer<S, A, B, C, D, E, F, G> function) {
    return new OctaFunctionExecutionBuilder<>(new Execution<Void>(serviceFactory, this::handle, (s, v) -> {
      function.accept(s, (A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4], (F) v[5], (G) v[6]);
      return null;
    }));
  }

  @SuppressWarnings("unchecked")
  public <A, B, C, D, E, F, G, R> OctaFunctionExecutionBuilder<A, B, C, D, E, F, G, R> execute(OctaFunction<S, A, B, C, D, E, F, G, R> function) {
    return new OctaFunctionExecutionBuilder<>(new Execution<R>(serviceFactory, this::handle, (s, v) -> function.apply(s, (A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4], (F) v[5], (G) v[6])));
  }

  @SuppressWarnings("unchecked")
  public <A, B, C, D, E, F, G, R, O> OctaFunctionExecutionBuilder<A, B, C, D, E, F, G, O> execute(OctaFunction<S, A, B, C, D, E, F, G, R> function,
      Parser<R, O> resultFunction) {
    return new OctaFunctionExecutionBuilder<>(new Execution<O>(serviceFactory, this::handle, (s, v) -> resultFunction.apply(function.apply(s, (A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4], (F) v[5], (G) v[6]))));
  }

  @SuppressWarnings("unchecked")
  public <A, B, C, D, E, F, G, H> NonaFunctionExecutionBuilder<A, B, C, D, E, F, G, H, Void> execute(NonaConsumer<S, A, B, C, D, E, F, G, H> function) {
    return new NonaFunctionExecutionBuilder<>(new Execution<Void>(serviceFactory, this::handle, (s, v) -> {
      function.accept(s, (A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4], (F) v[5], (G) v[6], (H) v[7]);
      return null;
    }));
  }

  @SuppressWarnings("unchecked")
  public <A, B, C, D, E, F, G, H, R> NonaFunctionExecutionBuilder<A, B, C, D, E, F, G, H, R> execute(NonaFunction<S, A, B, C, D, E, F, G, H, R> function) {
    return new NonaFunctionExecutionBuilder<>(new Execution<R>(serviceFactory, this::handle, (s, v) -> function.apply(s, (A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4], (F) v[5], (G) v[6], (H) v[7])));
  }

  @SuppressWarnings("unchecked")
  public <A, B, C, D, E, F, G, H, R, O> NonaFunctionExecutionBuilder<A, B, C, D, E, F, G, H, O> execute(NonaFunction<S, A, B, C, D, E, F, G, H, R> function,
      Parser<R, O> resultFunction) {
    return new NonaFunctionExecutionBuilder<>(new Execution<O>(serviceFactory, this::handle, (s, v) -> resultFunction.apply(function.apply(s, (A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4], (F) v[5], (G) v[6], (H) v[7]))));
  }

  @SuppressWarnings("unchecked")
  public <A, B, C, D, E, F, G, H, I> DecaFunctionExecutionBuilder<A, B, C, D, E, F, G, H, I, Void> execute(DecaConsumer<S, A, B, C, D, E, F, G, H, I> function) {
    return new DecaFunctionExecutionBuilder<>(new Execution<Void>(serviceFactory, this::handle, (s, v) -> {
      function.accept(s, (A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4], (F) v[5], (G) v[6], (H) v[7], (I) v[8]);
      return null;
    }));
  }

  @SuppressWarnings("unchecked")
  public <A, B, C, D, E, F, G, H, I, R> DecaFunctionExecutionBuilder<A, B, C, D, E, F, G, H, I, R> execute(DecaFunction<S, A, B, C, D, E, F, G, H, I, R> function) {
    return new DecaFunctionExecutionBuilder<>(new Execution<R>(serviceFactory, this::handle, (s, v) -> function.apply(s, (A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4], (F) v[5], (G) v[6], (H) v[7], (I) v[8])));
  }

  @SuppressWarnings("unchecked")
  public <A, B, C, D, E, F, G, H, I, R, O> DecaFunctionExecutionBuilder<A, B, C, D, E, F, G, H, I, O> execute(DecaFunction<S, A, B, C, D, E, F, G, H, I, R> function,
      Parser<R, O> resultFunction) {
    return new DecaFunctionExecutionBuilder<>(new Execution<O>(serviceFactory, this::handle, (s, v) -> resultFunction.apply(function.apply(s, (A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4], (F) v[5], (G) v[6], (H) v[7], (I) v[8]))));
  }

  @SuppressWarnings("unchecked")
  public <A, B, C, D, E, F, G, H, I, J> UndecaFunctionExecutionBuilder<A, B, C, D, E, F, G, H, I, J, Void> execute(UndecaConsumer<S, A, B, C, D, E, F, G, H, I, J> function) {
    return new UndecaFunctionExecutionBuilder<>(new Execution<Void>(serviceFactory, this::handle, (s, v) -> {
      function.accept(s, (A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4], (F) v[5], (G) v[6], (H) v[7], (I) v[8], (J) v[9]);
      return null;
    }));
  }

  @SuppressWarnings("unchecked")
  public <A, B, C, D, E, F, G, H, I, J, R> UndecaFunctionExecutionBuilder<A, B, C, D, E, F, G, H, I, J, R> execute(UndecaFunction<S, A, B, C, D, E, F, G, H, I, J, R> function) {
    return new UndecaFunctionExecutionBuilder<>(new Execution<R>(serviceFactory, this::handle, (s, v) -> function.apply(s, (A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4], (F) v[5], (G) v[6], (H) v[7], (I) v[8], (J) v[9])));
  }

  @SuppressWarnings("unchecked")
  public <A, B, C, D, E, F, G, H, I, J, R, O> UndecaFunctionExecutionBuilder<A, B, C, D, E, F, G, H, I, J, O> execute(UndecaFunction<S, A, B, C, D, E, F, G, H, I, J, R> function,
      Parser<R, O> resultFunction) {
    return new UndecaFunctionExecutionBuilder<>(new Execution<O>(serviceFactory, this::handle, (s, v) -> resultFunction.apply(function.apply(s, (A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4], (F) v[5], (G) v[6], (H) v[7], (I) v[8], (J) v[9]))));
  }

  /**
   * Runs the handler of the closest registered class of the exception; what it throws (or, when it throws
   * nothing, the exception itself) goes on: unchecked as is, checked ones as a ModuleException.
   */
  private RuntimeException handle(Throwable exception) {
    Throwable outcome = exception;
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
    if (outcome instanceof Error) {
      throw (Error) outcome;
    }
    if (outcome instanceof RuntimeException) {
      return (RuntimeException) outcome;
    }
    return new ModuleException(outcome instanceof ConnectionException ? MuleErrors.CONNECTIVITY : MuleErrors.UNKNOWN,
                               outcome);
  }
}
