package host.services;

import org.mule.runtime.api.scheduler.SchedulerConfig;

/** The runner's application context: hands out the runner's scheduler service. */
public class MuleContext implements org.mule.runtime.core.api.MuleContext {

  @Override
  public org.mule.runtime.api.scheduler.SchedulerService getSchedulerService() {
    return (org.mule.runtime.api.scheduler.SchedulerService) host.Services
        .lookup(org.mule.runtime.api.scheduler.SchedulerService.class);
  }

  @Override
  public SchedulerConfig getSchedulerBaseConfig() {
    // A fresh default config on each call, without the application settings that the runtime's own
    // context adds.
    return SchedulerConfig.config();
  }
}
