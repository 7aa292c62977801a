/*
 * Watches a Bayeux streaming client on its own thread and, whenever the client reports being
 * disconnected, obtains a new SOAP connection from the provider, passes its session id to the
 * long-polling transport and handshakes again. The shared keepRunning flag controls both the
 * polling loop and the reconnection retry loop, and either loop clears it when interrupted so the
 * thread ends.
 */
package org.mule.extension.salesforce.internal.source;

import java.util.concurrent.atomic.AtomicBoolean;

import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.service.connection.bayeux.SalesforceBayeuxClient;
import org.mule.extension.salesforce.internal.service.connection.bayeux.SalesforceLongPollingTransport;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SalesforceBayeuxClientConnectionMonitor implements Runnable {

  private static final Logger logger = LoggerFactory.getLogger(SalesforceBayeuxClientConnectionMonitor.class);
  private static final long BACKOFF_START_TIME = 2000L;
  private static final long BACKOFF_MAX_TIME = 180000L;
  private static final int MILLIS_TO_WAIT_FOR_CONNECTION_CHECK = 5000;
  private final Object bayeuxLock = new Object();
  private ConnectionProvider<SOAPConnection> connectionProvider;
  private SOAPConnection connection;
  private SalesforceBayeuxClient bayeuxClient;
  /**
   * Shared with whoever created this monitor; clearing it stops both the five-second polling and
   * any reconnection in progress.
   */
  private AtomicBoolean keepRunning;

  public SalesforceBayeuxClientConnectionMonitor(SOAPConnection connection, SalesforceBayeuxClient bayeuxClient,
                                                 AtomicBoolean keepRunning, ConnectionProvider<SOAPConnection> connectionProvider) {

    this.connection = connection;
    this.bayeuxClient = bayeuxClient;
    this.keepRunning = keepRunning;
    this.connectionProvider = connectionProvider;
  }

  @Override
  public void run() {
    while (keepRunning.get()) {
      try {
        Thread.sleep(MILLIS_TO_WAIT_FOR_CONNECTION_CHECK);
      } catch (InterruptedException e) {
        keepRunning.set(false);
      }
      if (bayeuxClient.isDisconnected()) {
        recreateSessionUntilSuccessfull();
        // Stopped while reconnecting, so the connection field was not replaced and the transport
        // must not be updated.
        if (!keepRunning.get()) {
          break;
        }
        // the session was obtained again, now update the transport and handshake again
        ((SalesforceLongPollingTransport) (bayeuxClient.getTransport()))
            .updateSessionId(connection.getPartnerConnection().getConfig().getSessionId());
        bayeuxClient.handshake();
        logger.debug("Handshake successful ...");
      }
    }
  }

  // retries with exponential backoff until a new connection is obtained
  private void recreateSessionUntilSuccessfull() {
    synchronized (bayeuxLock) {
      // Zero means the first attempt connects immediately without waiting.
      long backoffTime = 0;
      int retriesNumber = 0;
      while (keepRunning.get()) {
        try {
          if (backoffTime > 0) {
            // Waiting on the lock's monitor releases it during the pause; an interrupt lands in
            // the catch below and ends the loop.
            bayeuxLock.wait(backoffTime);
          }
          this.connection = connectionProvider.connect();
          return;
        } catch (InterruptedException e) {
          keepRunning.set(false);
          Thread.currentThread().interrupt();
          return;
        } catch (ConnectionException e) {
          // Failures wait 2 s, 4 s, 8 s up to 128 s, then 256 s because 128 s is not above the
          // cap; the next failure sees 256 s above 180 s and restarts at 2 s.
          if (backoffTime == 0 || backoffTime > BACKOFF_MAX_TIME) {
            backoffTime = BACKOFF_START_TIME;
          } else {
            backoffTime *= 2;
          }
          retriesNumber++;
          logger.error("Unable to reestablish connection after {} retries", retriesNumber);
          logger.debug(e.getMessage(), e);
        }
      }
    }
  }
}
