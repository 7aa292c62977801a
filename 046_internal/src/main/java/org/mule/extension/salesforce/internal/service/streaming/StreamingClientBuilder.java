/*
 * Gathers collaborators for a StreamingClientImpl through chained with* setters and passes them to
 * its constructor in build(). Only the HTTP adapter is fixed at construction; every other field is
 * passed as-is and is null if never set. Listener registrations accumulate instead of replacing
 * each other. Each one pairs a channel name with a function that creates the listener from the
 * finished client.
 */
package org.mule.extension.salesforce.internal.service.streaming;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Function;

import org.cometd.bayeux.client.ClientSessionChannel;
import org.mule.extension.salesforce.internal.service.streaming.replayIdTracking.SalesforceReplayExtension;
import org.mule.extension.salesforce.internal.service.streaming.transport.BayeuxClientFactory;
import org.mule.extension.salesforce.internal.service.streaming.transport.HttpClientAdapter;
import org.mule.extension.salesforce.internal.source.SubscribeParams;
import org.mule.runtime.api.util.Pair;

public class StreamingClientBuilder {

  private BayeuxParameters bayeuxParameters;
  private SessionControl sessionControl;
  private SubscribeParams subscribeParams;
  private ClientSessionChannel.MessageListener topicListener;
  private SalesforceReplayExtension salesforceReplayExtension;
  private BayeuxClientFactory bayeuxClientFactory;

  /**
   * Holds functions rather than listeners so that each listener can be built with a reference to
   * the client it serves; the client applies them when it starts. The same set object is handed to
   * every built client, so later withListener calls also reach clients already built.
   */
  private final Set<Pair<String, Function<StreamingClient, ClientSessionChannel.MessageListener>>> listenerInfoSuppliers =
      new CopyOnWriteArraySet<>();
  private final HttpClientAdapter httpClientAdapter;

  public StreamingClientBuilder(HttpClientAdapter httpClientAdapter) {
    this.httpClientAdapter = httpClientAdapter;
  }

  public StreamingClientBuilder withBayeuxParameters(BayeuxParameters bayeuxParameters) {
    this.bayeuxParameters = bayeuxParameters;

    return this;
  }

  public StreamingClientBuilder withBayeuxClientFactory(BayeuxClientFactory bayeuxClientFactory) {
    this.bayeuxClientFactory = bayeuxClientFactory;

    return this;
  }

  public StreamingClientBuilder withSessionControl(SessionControl sessionControl) {
    this.sessionControl = sessionControl;

    return this;
  }

  public StreamingClientBuilder withReplayExtension(SalesforceReplayExtension replayExtension) {
    this.salesforceReplayExtension = replayExtension;

    return this;
  }

  /**
   * Adds to the set and never replaces an entry, unlike the other setters, which overwrite their
   * field.
   */
  public StreamingClientBuilder withListener(String channel,
                                             Function<StreamingClient, ClientSessionChannel.MessageListener> listenerSupplier) {
    listenerInfoSuppliers.add(new Pair<>(channel, listenerSupplier));

    return this;
  }

  public StreamingClientBuilder withTopicListener(ClientSessionChannel.MessageListener topicListener) {
    this.topicListener = topicListener;

    return this;
  }

  public StreamingClientBuilder withSubscribeParams(SubscribeParams subscribeParams) {
    this.subscribeParams = subscribeParams;

    return this;
  }

  /**
   * Each call creates a new client from the current field values; no field is checked for null
   * here.
   */
  public StreamingClient build() {
    return new StreamingClientImpl(httpClientAdapter, bayeuxParameters, sessionControl, subscribeParams, listenerInfoSuppliers,
                                   topicListener, salesforceReplayExtension, bayeuxClientFactory);
  }
}
