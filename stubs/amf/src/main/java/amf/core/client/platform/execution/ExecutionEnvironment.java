package amf.core.client.platform.execution;

import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;

/** Stand-in for the model library's execution environment: the executor its asynchronous work runs on. */
public class ExecutionEnvironment {

  private final Executor executor;

  public ExecutionEnvironment(Executor executor) {
    this.executor = executor;
  }

  public ExecutionEnvironment() {
    this(null);
  }

  /** The given executor, or the common pool where none was given. */
  public Executor executor() {
    return executor == null ? ForkJoinPool.commonPool() : executor;
  }
}
