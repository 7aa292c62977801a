/*
 * Contract for one streaming client: start it from a replay id, subscribe, stop it, and expose its
 * BayeuxClient and session control.
 */
package org.mule.extension.salesforce.internal.service.streaming;

import org.cometd.client.BayeuxClient;

public interface StreamingClient {

  BayeuxClient getClient();

  void start(long startReplayId);

  void stop();

  void subscribe(Long resubscribeReplayId);

  SessionControl getSessionControl();
}
