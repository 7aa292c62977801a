/*
 * Gathers what a StreamingClientImpl needs, namely an HTTP client, Bayeux parameters, session
 * control, a scheduler service and per-channel listener factories, through chained with-methods,
 * then hands them over in build. Listeners are stored as functions of the source callback and the
 * streaming client, so the real listener can be created later, once both exist.
 */
package org.mule.extension.salesforce.internal.service.streaming;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.BiFunction;

import org.cometd.bayeux.client.ClientSessionChannel;
import org.eclipse.jetty.client.HttpClient;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.util.Pair;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;

/**
 * Bayeux client builder
 * 
 */
public class StreamingClientBuilder {

  /**
   * Pairs each channel name with a listener factory; the copy-on-write set allows listeners to be
   * added while the set is being iterated elsewhere.
   */
  private final Set<Pair<String, BiFunction<SourceCallback, StreamingClient, ClientSessionChannel.MessageListener>>> listenerInfoSuppliers =
      new CopyOnWriteArraySet<>();
  private final HttpClient httpClient;
  private BayeuxParameters bayeuxParameters;
  private SessionControl sessionControl;
  private SchedulerService schedulerService;

  /**
   * The HTTP client is built once here, so every client from one builder shares the same
   * HttpClient.
   */
  public StreamingClientBuilder(HttpClientFactory httpClientFactory) {
    this.httpClient = httpClientFactory.build();
  }

  public StreamingClientBuilder withBayeuxParameters(BayeuxParameters nBayeuxParamers) {
    this.bayeuxParameters = nBayeuxParamers;
    return this;
  }

  public StreamingClientBuilder withSessionControl(SessionControl nSessionControl) {
    this.sessionControl = nSessionControl;
    return this;
  }

  public StreamingClientBuilder withSchedulerService(SchedulerService nSchedulerService) {
    this.schedulerService = nSchedulerService;
    return this;
  }

  public StreamingClientBuilder withListener(String channel,
                                             BiFunction<SourceCallback, StreamingClient, ClientSessionChannel.MessageListener> listenerSupplier) {
    this.listenerInfoSuppliers.add(new Pair<>(channel, listenerSupplier));
    return this;
  }

  /**
   * Builds a {@link StreamingClient}
   * 
   * @return the client
   */
  public StreamingClient build() {
    // Any with-method never called passes null, and the builder's own listener set is passed
    // rather than a copy made here.
    return new StreamingClientImpl(httpClient, bayeuxParameters, sessionControl, schedulerService, listenerInfoSuppliers);
  }

}
