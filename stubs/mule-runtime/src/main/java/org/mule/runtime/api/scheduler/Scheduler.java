package org.mule.runtime.api.scheduler;

import java.util.concurrent.ScheduledExecutorService;

/** Stand-in for the host's scheduler: an executor the host hands out and that its user stops. */
public interface Scheduler extends ScheduledExecutorService {

  /** Stops taking tasks and ends the running ones. */
  void stop();

  String getName();
}
