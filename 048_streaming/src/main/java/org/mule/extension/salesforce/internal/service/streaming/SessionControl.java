/*
 * Defines what the streaming client needs from a session: validating it, reading its id as the
 * bearer token, and a per-topic registry of BayeuxClient instances.
 */
package org.mule.extension.salesforce.internal.service.streaming;

import org.cometd.client.BayeuxClient;
import org.mule.runtime.api.connection.ConnectionException;

public interface SessionControl {
    void validateSession() throws ConnectionException;
    String getSessionId();
    void addNewClientToBayeuxClientsMap(String topic, BayeuxClient bayeuxClient);
    boolean clientAlreadyExistsInBayeuxClientsMap(String topic);
    BayeuxClient getBayeuxClientFromBayeuxClientsMap(String topic);
}
