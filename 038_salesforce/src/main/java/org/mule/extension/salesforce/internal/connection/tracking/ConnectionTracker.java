/*
 * Keeps one process-wide registry of SOAP connections, grouped by the session id found in each
 * connection's partner config. Adding a connection appends it to its session's list, or starts a
 * new list. Removing a connection shrinks the list, or drops the whole session entry when it is
 * the last one. removeSession drops the entry outright. Every public method synchronizes on the
 * single instance, so the check-then-act steps on the map run atomically.
 */
package org.mule.extension.salesforce.internal.connection.tracking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionTracker {

  private static ConnectionTracker connectionTracker = new ConnectionTracker();
  /**
   * The synchronized map alone would not make the compound get/put sequences atomic. The
   * method-level locks are what do that.
   */
  private Map<String, List<SOAPConnection>> activeConfigs =  Collections.synchronizedMap(new HashMap<>());
  private static final Logger logger = LoggerFactory.getLogger(ConnectionTracker.class);

  private ConnectionTracker() {
  }

  public static ConnectionTracker getConnectionTracker() {
    return connectionTracker;
  }

  public synchronized void addConnectionToValidSesion(SOAPConnection soapConnection) {
    if (sessionExists(soapConnection)) {
      activeConfigs.get(getConnectionSessionId(soapConnection)).add(soapConnection);
    } else {
      List<SOAPConnection> connectionList = new ArrayList<>();
      connectionList.add(soapConnection);
      activeConfigs.put(getConnectionSessionId(soapConnection), connectionList);
    }
  }

  public synchronized void removeSession(SOAPConnection soapConnection) {
    // A null connection is ignored here. The other methods dereference their argument and need it
    // non-null.
    if (soapConnection != null) {
      activeConfigs.remove(getConnectionSessionId(soapConnection));
      logger.debug("Removed connection");
    }
  }


  public synchronized void removeConnection(SOAPConnection soapConnection) {
    List<SOAPConnection> connectionList = activeConfigs.get(getConnectionSessionId(soapConnection));
    // With two connections in one session, the first removal shrinks the list to one. The second
    // removal deletes the session key.
    if (connectionList != null && connectionList.size() > 1) {
      connectionList.remove(soapConnection);
      logger.debug("Removed Connection from the active ones");
    } else {
      activeConfigs.remove(getConnectionSessionId(soapConnection));
      logger.debug("Removed Session from the active ones");
    }
  }

  public synchronized boolean sessionExists(SOAPConnection soapConnection) {
    return activeConfigs.keySet().contains(getConnectionSessionId(soapConnection));
  }

  /**
   * A connection without a partner connection or config falls back to the same fixed key, so all
   * such connections share one entry.
   */
  private synchronized String getConnectionSessionId(SOAPConnection soapConnection) {
    if (soapConnection.getPartnerConnection() != null && soapConnection.getPartnerConnection().getConfig() != null) {
      return soapConnection.getPartnerConnection().getConfig().getSessionId();
    }
    return "";
  }

}
