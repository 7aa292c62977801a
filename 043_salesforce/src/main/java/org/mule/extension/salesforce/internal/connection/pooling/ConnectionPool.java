/*
 * Keeps a bounded pool of Salesforce connection objects that expire after sitting idle. Subclasses
 * supply create(), and callers pair checkOut with checkIn. Two tables record in-use and idle
 * connections with millisecond timestamps. One lock and condition make checkOut wait while the
 * in-use count is at maxSize, and checkIn wakes one waiter. A task scheduled every 5 seconds drops
 * idle entries older than ttl until closePool cancels it and stops the scheduler.
 */
package org.mule.extension.salesforce.internal.connection.pooling;

import com.sforce.soap.partner.Connector;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.ws.ConnectionException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.StringUtils;
import org.mule.extension.salesforce.internal.connection.provider.ConnectorConfigBuilder;
import org.mule.extension.salesforce.internal.error.exception.service.SalesforceException;
import org.mule.extension.salesforce.internal.service.util.SalesforceUtils;
import org.mule.runtime.api.scheduler.Scheduler;

/**
 * Creates objects on demand while retrieving from the pool, maintaining a maximum limit of pooled instances. If time between
 * retrieving connection is longer than the time, expiration time, in the pool, validation is done. Objects that are expired are
 * never returned and are removed from the pool.
 *
 * @param <T> Salesforce-compatible connection object
 */

public abstract class ConnectionPool<T> {

  /**
   * Idle lifetime in milliseconds, measured from check-in; with ttl 60000, a connection checked in
   * 61 seconds ago is discarded.
   */
  private long ttl;
  /**
   * Caps only checked-out connections; idle connections are not counted against it.
   */
  private int maxSize;
  private Scheduler objectPoolScheduler;

  private final ScheduledFuture<?> expirationFuture;

  /**
   * Checked-out connections mapped to the time they were handed out.
   */
  private final Hashtable<T, Long> lockedConnections;
  /**
   * Idle connections mapped to the time they were checked in, which is what expiry is measured
   * against.
   */
  private final Hashtable<T, Long> availableConnections;

  private final Lock lock = new ReentrantLock();
  private final Condition createCondition = lock.newCondition();

  ConnectorConfigBuilder connectorConfigBuilder;
  Double apiVersion;

  ConnectionPool(ConnectorConfigBuilder configBuilder, long ttl, int maxSize, Double apiVersion, Scheduler objectPoolScheduler) {
    this.connectorConfigBuilder = configBuilder;
    this.ttl = ttl; // (millis)
    this.maxSize = maxSize;
    this.objectPoolScheduler = objectPoolScheduler;
    this.apiVersion = apiVersion;

    lockedConnections = new Hashtable<>();
    availableConnections = new Hashtable<>();

    // The sweep runs without the pool lock and relies on Hashtable's per-call synchronization; the
    // null check covers an entry removed by checkOut between keys() and get().
    expirationFuture = objectPoolScheduler.scheduleAtFixedRate(() -> {
      Enumeration<T> freeObjects = availableConnections.keys();
      while (freeObjects.hasMoreElements()) {
        T object = freeObjects.nextElement();
        Long since = availableConnections.get(object);
        if (since != null && isConnectionExpired(System.currentTimeMillis(), since, ttl)) {
          availableConnections.remove(object);
        }
      }
    }, 0, 5, TimeUnit.SECONDS);
  }

  public abstract T create();

  public T checkOut() {
    lock.lock();
    try {
      // Looping re-tests the limit after each wake-up, because another thread may take the freed
      // slot first; with no checkIn the caller waits indefinitely.
      while (lockedConnections.size() >= maxSize) {
        createCondition.await();
      }

      T connection = getAvailableConnection();
      if (connection != null) {
        return connection;
      } else {
        // Creation happens under the lock, so other callers block during login; if create throws,
        // the lock is still released and nothing is recorded.
        connection = create();
        lockedConnections.put(connection, System.currentTimeMillis());
        return connection;
      }
    } catch (InterruptedException e) {
      // Restores the interrupt flag so callers further up can still see the interruption.
      Thread.currentThread().interrupt();
      throw new SalesforceException("Could not create a new connection object because the thread was interrupted.", e);
    }
    finally {
      lock.unlock();
    }
  }

  public void checkIn(T connection) {
    lock.lock();
    try {
      if (connection != null) {
        lockedConnections.remove(connection);
        // Re-timestamping here restarts the idle clock for the returned connection.
        availableConnections.put(connection, System.currentTimeMillis());

        // Wakes one thread blocked in checkOut now that an in-use slot has been freed.
        createCondition.signal();
      }
    }
    finally {
      lock.unlock();
    }
  }

  public void closePool() {
    lock.lock();
    try {
      expirationFuture.cancel(true);
      objectPoolScheduler.stop();
    }
    finally {
      lock.unlock();
    }
  }

  public int getAvailableConnectionsSize() {
    return availableConnections.size();
  }

  public int getLockedConnectionSize() {
    return lockedConnections.size();
  }

  protected PartnerConnection createPartnerConnection() throws ConnectionException {
    PartnerConnection partnerConnection = Connector.newConnection(connectorConfigBuilder.build());
    String partnerUrlField = partnerConnection.getConfig().getServiceEndpoint();

    if (StringUtils.isBlank(partnerUrlField)) {
      throw new SalesforceException("Partner URL could not be retrieved");
    }
    String baseUrl = SalesforceUtils.computeBaseUrl(partnerUrlField);
    // With apiVersion 58.0 this appends "/services/async/58.0", since Double prints with its
    // decimal point.
    String restEndpoint = baseUrl + "/services/async/" + apiVersion;

    partnerConnection.getConfig().setRestEndpoint(restEndpoint);
    // When an SSL context is configured, both endpoints are rewritten for mutual TLS; the REST
    // endpoint is rewritten after it has been derived from the original service endpoint.
    if (partnerConnection.getConfig().getSslContext() != null) {
      partnerConnection.getConfig().setServiceEndpoint(SalesforceUtils.buildMutualTLSEndpoint(partnerConnection.getConfig().getServiceEndpoint()));
      partnerConnection.getConfig().setRestEndpoint(SalesforceUtils.buildMutualTLSEndpoint(partnerConnection.getConfig().getRestEndpoint()));
    }

    return partnerConnection;
  }

  private static boolean isConnectionExpired(long now, long since, long ttl) {
    // Strictly greater, so a connection whose age exactly equals ttl is still reused.
    return (now - since) > ttl;
  }

  /**
   * Removes expired entries met before the first live one, moves that live one to the locked table
   * and returns it, or returns null when none is live.
   */
  private T getAvailableConnection() {
    long now = System.currentTimeMillis();
    T object = null;

    if (availableConnections.size() > 0) {
      Enumeration<T> freeObjects = availableConnections.keys();
      while (freeObjects.hasMoreElements()) {
        object = freeObjects.nextElement();
        Long since = availableConnections.get(object);
        if (since == null) {
          object = null;
        } else if (isConnectionExpired(now, since, ttl)) {
          availableConnections.remove(object);
          object = null;
        } else {
          availableConnections.remove(object);
          lockedConnections.put(object, now);
          return object;
        }
      }
    }

    return object;
  }
}
