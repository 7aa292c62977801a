package host;

import java.io.PrintStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.source.PollContext;
import org.mule.runtime.extension.api.runtime.source.Source;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;
import org.mule.runtime.extension.api.runtime.source.SourceCallbackContext;
import org.mule.runtime.extension.api.runtime.source.SourceCompletionCallback;
import org.mule.runtime.extension.api.runtime.source.SourceResult;
import org.mule.runtime.api.message.Error;

/** The host's side of one started source: takes its messages, runs its response callbacks, plays the poll scheduler. */
final class SourceRun implements SourceCallback<Object, Object> {

  private final Runner runner;
  private final Source<Object, Object> source;
  private final Map<String, ?> parameters;
  private final PrintStream echo;
  private final List<Result<?, ?>> results = new ArrayList<>();
  private volatile Exception failure;
  private Serializable watermark;
  private Serializable pending;
  private final Map<String, Serializable> seen = new HashMap<>();

  private final Function<Result<?, ?>, Object> flow;

  SourceRun(Runner runner, Source<Object, Object> source, Map<String, ?> parameters, PrintStream echo) {
    this(runner, source, parameters, echo, null);
  }

  SourceRun(Runner runner, Source<Object, Object> source, Map<String, ?> parameters, PrintStream echo,
            Function<Result<?, ?>, Object> flow) {
    this.flow = flow;
    this.runner = runner;
    this.source = source;
    this.parameters = parameters;
    this.echo = echo;
  }

  synchronized int received() {
    return results.size();
  }

  synchronized List<Result<?, ?>> results() {
    return new ArrayList<>(results);
  }

  Exception failure() {
    return failure;
  }

  synchronized void await(int count, long deadline) throws InterruptedException {
    while (results.size() < count && failure == null && System.currentTimeMillis() < deadline) {
      wait(Math.max(1, Math.min(200, deadline - System.currentTimeMillis())));
    }
  }

  @Override
  public void handle(Result<Object, Object> result) {
    handle(result, createContext());
  }

  @Override
  public void handle(Result<Object, Object> result, SourceCallbackContext context) {
    if (flow != null) {
      Map<Class<?>, Object> given = new HashMap<>();
      given.put(SourceCallbackContext.class, context);
      given.put(SourceCompletionCallback.class, COMPLETED);
      try {
        given.put(Void.class, flow.apply(result));
        Throwable failed = respond("OnSuccess", given);
        if (failed != null) {
          // a response that fails goes to @OnError, as the host does
          RuntimeException error = failed instanceof RuntimeException ? (RuntimeException) failed
              : new IllegalStateException(failed);
          given.put(Error.class, (Error) () -> error);
          respond("OnError", given);
        }
        given.put(SourceResult.class, new Ended(context, null));
      } catch (RuntimeException e) {
        given.put(Error.class, (Error) () -> e);
        respond("OnError", given);
        given.put(SourceResult.class, new Ended(context, e));
      }
      respond("OnTerminate", given);
      return;
    }
    Result<Object, Object> kept = result;
    try {
      kept = (Result<Object, Object>) runner.detach(result);
    } catch (Exception e) {
      // keep the result as it came
    }
    if (echo != null) {
      Output.print(echo, runner, kept);
    }
    Map<Class<?>, Object> given = Map.of(SourceCallbackContext.class, context, SourceCompletionCallback.class, COMPLETED);
    respond("OnSuccess", given);
    respond("OnTerminate", given);
    // counted once its response callbacks are done, so that the source is not stopped in the middle of them
    synchronized (this) {
      results.add(kept);
      notifyAll();
    }
  }

  private static final SourceCompletionCallback COMPLETED = new SourceCompletionCallback() {

    public void success() {}

    public void error(Throwable t) {
      System.err.println("response failed: " + t);
    }
  };

  /** How one message ended, for {@code @OnTerminate}. */
  private record Ended(SourceCallbackContext context, RuntimeException error) implements SourceResult {

    public boolean isSuccess() {
      return error == null;
    }

    public Optional<Error> getInvocationError() {
      return error == null ? Optional.empty() : Optional.of(() -> error);
    }

    public Optional<Error> getResponseError() {
      return Optional.empty();
    }

    public SourceCallbackContext getSourceCallbackContext() {
      return context;
    }
  }

  /** Runs the source's method with that annotation; returns what it threw, if anything. */
  private Throwable respond(String annotation, Map<Class<?>, Object> given) {
    for (Class<?> c = source.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
      for (Method method : c.getDeclaredMethods()) {
        if (Runner.has(method, annotation)) {
          try {
            Map<Class<?>, Object> arguments = new HashMap<>(given);
            Object context = given.get(SourceCallbackContext.class);
            if (context instanceof Context && ((Context) context).correlationId != null) {
              arguments.put(org.mule.runtime.extension.api.runtime.parameter.CorrelationInfo.class,
                        new host.services.CorrelationInfo(((Context) context).correlationId));
            }
            runner.invokeWith(source, method, parameters, arguments);
          } catch (Throwable e) {
            System.err.println("@" + annotation + " failed: " + e);
            return e;
          }
          return null;
        }
      }
    }
    return null;
  }

  @Override
  public void onConnectionException(ConnectionException e) {
    failure = e;
    System.err.println("connection lost: " + e.getMessage());
    synchronized (this) {
      notifyAll();
    }
  }

  @Override
  public SourceCallbackContext createContext() {
    return new Context();
  }

  /**
   * One poll. The watermark it compares with is the one of the polls before it: an item below it is filtered, an item
   * at it is new only when it has an id not taken at that watermark; the highest accepted watermark is kept for the
   * next poll.
   */
  PollContext<Object, Object> pollContext() {
    if (pending != null) {
      watermark = pending;
    }
    return new PollContext<>() {

      public PollItemStatus accept(Consumer<PollItem<Object, Object>> consumer) {
        Item item = new Item();
        consumer.accept(item);
        int order = item.watermark instanceof Comparable && watermark != null
            ? ((Comparable<Serializable>) item.watermark).compareTo(watermark) : 1;
        if (order < 0 || order == 0 && item.id == null) {
          return PollItemStatus.FILTERED_BY_WATERMARK;
        }
        if (item.id != null && seen.containsKey(item.id) && java.util.Objects.equals(seen.get(item.id), item.watermark)) {
          return PollItemStatus.ALREADY_IN_PROCESS;
        }
        if (item.id != null) {
          seen.put(item.id, item.watermark);
        }
        if (item.watermark != null && (pending == null || !(item.watermark instanceof Comparable)
            || ((Comparable<Serializable>) item.watermark).compareTo(pending) > 0)) {
          pending = item.watermark;
        }
        handle(item.result, item.context);
        return PollItemStatus.ACCEPTED;
      }

      public <W extends Serializable> Optional<W> getWatermark() {
        return Optional.ofNullable((W) watermark);
      }

      // The poll never learns that the source is stopping: this stub always returns false, whereas
      // in Mule this turns true once the source is being stopped, so a poll can stop handing out
      // items early.
      public boolean isSourceStopping() {
        return false;
      }

      // This stub ignores the comparator it is given, so accept still compares watermarks by their
      // natural Comparable order; in Mule, the comparator set here is what decides how watermarks
      // are ordered.
      public void setWatermarkComparator(java.util.Comparator<? extends Serializable> comparator) {}

      public void onConnectionException(ConnectionException e) {
        SourceRun.this.onConnectionException(e);
      }
    };
  }

  private final class Item implements PollContext.PollItem<Object, Object> {

    private final SourceCallbackContext context = createContext();
    private Result<Object, Object> result;
    private Serializable watermark;
    private String id;

    public SourceCallbackContext getSourceCallbackContext() {
      return context;
    }

    public PollContext.PollItem<Object, Object> setResult(Result<Object, Object> result) {
      this.result = result;
      return this;
    }

    public PollContext.PollItem<Object, Object> setWatermark(Serializable watermark) {
      this.watermark = watermark;
      return this;
    }

    public PollContext.PollItem<Object, Object> setId(String id) {
      this.id = id;
      return this;
    }
  }

  private final class Context implements SourceCallbackContext {

    private final Map<String, Object> variables = new HashMap<>();
    private Object connection;
    private String correlationId;

    public void setCorrelationId(String correlationId) {
      this.correlationId = correlationId;
    }

    public boolean hasVariable(String variableName) {
      return variables.containsKey(variableName);
    }

    public <T> Optional<T> getVariable(String variableName) {
      return Optional.ofNullable((T) variables.get(variableName));
    }

    public void addVariable(String variableName, Object value) {
      variables.put(variableName, value);
    }

    public <T> T getConnection() throws ConnectionException {
      if (connection != null) {
        return (T) connection;
      }
      try {
        return (T) runner.connection();
      } catch (ConnectionException e) {
        throw e;
      } catch (Exception e) {
        throw new ConnectionException(e);
      }
    }

    public void bindConnection(Object connection) {
      this.connection = connection;
    }

    public void releaseConnection() {
      connection = null;
    }

    public SourceCallback getSourceCallback() {
      return SourceRun.this;
    }
  }
}
