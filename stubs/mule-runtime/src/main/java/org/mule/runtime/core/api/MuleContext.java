package org.mule.runtime.core.api;

import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;

/** Stand-in: the host's application context, giving access to its services. */
public interface MuleContext {

  SchedulerService getSchedulerService();

  SchedulerConfig getSchedulerBaseConfig();
}
