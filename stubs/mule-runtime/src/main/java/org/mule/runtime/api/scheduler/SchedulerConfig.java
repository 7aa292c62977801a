package org.mule.runtime.api.scheduler;

/** Stand-in for the host's scheduler settings: each with* call returns a changed copy. */
public class SchedulerConfig {

  private String schedulerName;
  private Integer maxConcurrentTasks;
  private Long shutdownTimeoutMillis;

  public SchedulerConfig() {}

  public static SchedulerConfig config() {
    return new SchedulerConfig();
  }

  public SchedulerConfig withName(String name) {
    SchedulerConfig copy = copy();
    copy.schedulerName = name;
    return copy;
  }

  public SchedulerConfig withMaxConcurrentTasks(int maxConcurrentTasks) {
    SchedulerConfig copy = copy();
    copy.maxConcurrentTasks = maxConcurrentTasks;
    return copy;
  }

  public SchedulerConfig withShutdownTimeout(long shutdownTimeout, java.util.concurrent.TimeUnit shutdownTimeoutUnit) {
    SchedulerConfig copy = copy();
    copy.shutdownTimeoutMillis = shutdownTimeoutUnit.toMillis(shutdownTimeout);
    return copy;
  }

  /** Whether a task submitted while all threads are busy waits for one (the runner's schedulers queue tasks anyway). */
  public SchedulerConfig withWaitAllowed(boolean waitAllowed) {
    return copy();
  }

  /** How long stopping waits for running tasks, in milliseconds; null when not set. */
  public Long getShutdownTimeoutMillis() {
    return shutdownTimeoutMillis;
  }

  public String getSchedulerName() {
    return schedulerName;
  }

  public Integer getMaxConcurrentTasks() {
    return maxConcurrentTasks;
  }

  private SchedulerConfig copy() {
    SchedulerConfig copy = new SchedulerConfig();
    copy.schedulerName = schedulerName;
    copy.maxConcurrentTasks = maxConcurrentTasks;
    copy.shutdownTimeoutMillis = shutdownTimeoutMillis;
    return copy;
  }
}
