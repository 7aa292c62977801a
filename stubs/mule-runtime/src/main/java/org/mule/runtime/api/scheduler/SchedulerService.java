package org.mule.runtime.api.scheduler;

/** Stand-in for the host's scheduler service: makes schedulers. */
public interface SchedulerService {

  /** A scheduler of its own, sized by the config's max concurrent tasks. */
  Scheduler customScheduler(SchedulerConfig config);

  /** A scheduler for blocking I/O work. */
  default Scheduler ioScheduler() {
    return customScheduler(SchedulerConfig.config().withName("io"));
  }

  /** A scheduler for CPU-bound work. */
  default Scheduler cpuIntensiveScheduler() {
    return customScheduler(SchedulerConfig.config().withName("cpu-intensive"));
  }

  /** A scheduler for short non-blocking work, with the given settings. */
  default Scheduler cpuLightScheduler(SchedulerConfig config) {
    return customScheduler(config);
  }

  /** A scheduler for short non-blocking work. */
  default Scheduler cpuLightScheduler() {
    return customScheduler(SchedulerConfig.config().withName("cpu-light"));
  }

  /** A scheduler for blocking I/O work, with the given settings. */
  default Scheduler ioScheduler(SchedulerConfig config) {
    return customScheduler(config);
  }
}
