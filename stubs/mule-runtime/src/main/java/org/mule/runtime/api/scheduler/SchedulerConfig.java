package org.mule.runtime.api.scheduler;

/** Stand-in for the host's scheduler settings: each with* call returns a changed copy. */
public class SchedulerConfig {

  private String schedulerName;
  private Integer maxConcurrentTasks;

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
    return copy;
  }
}
