package org.mule.runtime.api.scheduler;

/** Stand-in for the host's scheduler service: makes schedulers. */
public interface SchedulerService {

  /** A scheduler of its own, sized by the config's max concurrent tasks. */
  Scheduler customScheduler(SchedulerConfig config);
}
