package host.services;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerConfig;

/** The runner's scheduler service: schedulers over scheduled thread pools of daemon threads. */
public class SchedulerService implements org.mule.runtime.api.scheduler.SchedulerService {

  @Override
  public Scheduler customScheduler(SchedulerConfig config) {
    // Only the config's name, maximum concurrency and shutdown timeout are used; the real
    // scheduler service also honours its other settings.
    Integer max = config.getMaxConcurrentTasks();
    PoolScheduler scheduler = new PoolScheduler(config.getSchedulerName(),
                                                max == null ? Runtime.getRuntime().availableProcessors() : max);
    scheduler.shutdownTimeoutMillis = config.getShutdownTimeoutMillis();
    return scheduler;
  }

  static final class PoolScheduler extends ScheduledThreadPoolExecutor implements Scheduler {

    private final String name;
    private Long shutdownTimeoutMillis;

    PoolScheduler(String name, int threads) {
      super(Math.max(1, threads), runnable -> {
        Thread thread = new Thread(runnable);
        thread.setName((name == null ? "scheduler" : name) + "-" + COUNT.incrementAndGet());
        thread.setDaemon(true);
        return thread;
      });
      this.name = name;
    }

    @Override
    public void stop() {
      if (shutdownTimeoutMillis != null) {
        // a configured shutdown timeout: running tasks get that long to finish before they are interrupted
        shutdown();
        try {
          awaitTermination(shutdownTimeoutMillis, java.util.concurrent.TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
      shutdownNow();
    }

    @Override
    public String getName() {
      return name;
    }
  }

  private static final AtomicInteger COUNT = new AtomicInteger();
}
