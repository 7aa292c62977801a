/*
 * Sends a server timestamp request through the connection's core service each time it runs, so the
 * Salesforce session sees regular activity; ForceWSCConnection schedules it every 800 seconds.
 * Failures are only logged, because an exception escaping a fixed-rate scheduled task would stop
 * all later runs.
 */
package org.mule.extension.salesforce.internal.connection;

import java.util.concurrent.TimeUnit;

import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple runnable to execute in a periodic fashion in order to keep the Salesforce session alive.
 *
 */
public class KeepAliveRunnable implements Runnable {

  private static final Logger logger = LoggerFactory.getLogger(KeepAliveRunnable.class);

  private final SalesforceConnection connection;

  public KeepAliveRunnable(SalesforceConnection connection) {
    this.connection = connection;
  }

  @Override
  public void run() {
    try {
      logger.debug("Executing connection keep-alive task");

      // A zero read timeout, the same value validate uses.
      this.connection.getCoreService().getServerTimestamp(new ReadTimeoutParams(0, TimeUnit.SECONDS));
    } catch (Exception e) {
      logger.warn("Error encountered during keep-alive: {}", e.getMessage(), e);
    }
  }
}
