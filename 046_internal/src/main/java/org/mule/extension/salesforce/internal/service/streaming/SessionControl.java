/*
 * Contract for the session services a streaming client needs: validating the session and reading
 * its id, keeping one BayeuxClient per topic, and asking the source to restart.
 */
package org.mule.extension.salesforce.internal.service.streaming;

import org.cometd.client.BayeuxClient;
import org.mule.runtime.api.connection.ConnectionException;

public interface SessionControl {

  void validateSession() throws ConnectionException;

  String getSessionIdFromConnection();

  void addNewClientToBayeuxClientsMap(String topic, BayeuxClient client);

  boolean clientAlreadyExistsInBayeuxClientsMap(String topic);

  BayeuxClient getBayeuxClientFromBayeuxClientsMap(String topic);

  void triggerSourceRestart(boolean resetConnection, String topic);
}
