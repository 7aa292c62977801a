/*
 * Drives a CometD Bayeux long-polling client for one subscribed topic. start runs once per cycle,
 * guarded by an AtomicBoolean: it seeds the replay extension, builds listeners from the suppliers,
 * starts the HTTP adapter, then creates and handshakes a new BayeuxClient and blocks until it is
 * connected. subscribe needs a started client and a topic channel with no subscribers. A static
 * lock serializes client creation across instances, and any client already registered for the
 * topic is detached and disconnected before the new one is registered. stop reverses start: Bayeux
 * teardown first, then HTTP.
 */
package org.mule.extension.salesforce.internal.service.streaming;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;

import org.cometd.bayeux.client.ClientSessionChannel;
import org.cometd.client.BayeuxClient;
import org.mule.extension.helpers.logger.ConnectorLogger;
import org.mule.extension.helpers.logger.ConnectorLoggerImpl;
import org.mule.extension.salesforce.internal.error.SalesforceErrorType;
import org.mule.extension.salesforce.internal.error.exception.service.streaming.StreamingClientException;
import org.mule.extension.salesforce.internal.service.streaming.listeners.MessageListenerInfo;
import org.mule.extension.salesforce.internal.service.streaming.listeners.SubscribeListener;
import org.mule.extension.salesforce.internal.service.streaming.replayIdTracking.SalesforceReplayExtension;
import org.mule.extension.salesforce.internal.service.streaming.transport.BayeuxClientFactory;
import org.mule.extension.salesforce.internal.service.streaming.transport.CustomJettyHttpClientTransport;
import org.mule.extension.salesforce.internal.service.streaming.transport.HttpClientAdapter;
import org.mule.extension.salesforce.internal.source.SubscribeParams;
import org.mule.runtime.api.util.Pair;
import org.mule.runtime.extension.api.exception.ModuleException;

public class StreamingClientImpl implements StreamingClient {

  private static final ConnectorLogger logger = ConnectorLoggerImpl.newInstance(StreamingClientImpl.class);

  /**
   * Milliseconds bayeuxWaitUntilReady waits for the CONNECTED state; with 5000, start fails if no
   * connection is reached within 5 seconds.
   */
  private static final long CONNECTING_TIMEOUT = 5000L;
  /**
   * Milliseconds passed to disconnect, both for an older client on the same topic and for this
   * client on stop.
   */
  private static final long DISCONNECTING_TIMEOUT = 1000L;

  private final BayeuxParameters bayeuxParameters;
  private final SessionControl sessionControl;

  /**
   * Replaced on each start and set to null on stop; volatile so that getClient and subscribe see
   * the latest instance from other threads.
   */
  private volatile BayeuxClient client;
  private final HttpClientAdapter httpClientAdapter;
  private final SubscribeParams subscribeParams;
  /**
   * True from a successful start until stop; compareAndSet lets only one caller perform each
   * transition, even under concurrent calls.
   */
  private final AtomicBoolean running = new AtomicBoolean(false);
  /**
   * Listeners built from the suppliers are kept here so the same instances can be attached to a
   * new client and removed from an old one.
   */
  private final Set<MessageListenerInfo> listenerInfos = new CopyOnWriteArraySet<>();
  /**
   * The builder's own set, shared by reference rather than copied.
   */
  private final Set<Pair<String, Function<StreamingClient, ClientSessionChannel.MessageListener>>> listenerInfoSuppliers;
  /**
   * Static, so one lock is shared by every instance: two clients starting on the same topic cannot
   * both find no existing client and register at the same time.
   */
  private static final Lock BAYEUX_CLIENT_CREATION_LOCK = new ReentrantLock();
  private final ClientSessionChannel.MessageListener topicListener;
  private final SalesforceReplayExtension replayExtension;
  private final BayeuxClientFactory bayeuxClientFactory;

  public StreamingClientImpl(HttpClientAdapter httpClientAdapter,
                             BayeuxParameters bayeuxParameters,
                             SessionControl sessionControl,
                             SubscribeParams subscribeParams,
                             Set<Pair<String, Function<StreamingClient, ClientSessionChannel.MessageListener>>> listenerInfoSuppliers,
                             ClientSessionChannel.MessageListener topicListener,
                             SalesforceReplayExtension replayExtension,
                             BayeuxClientFactory bayeuxClientFactory) {
    this.bayeuxParameters = bayeuxParameters;
    this.sessionControl = sessionControl;
    this.subscribeParams = subscribeParams;
    this.listenerInfoSuppliers = listenerInfoSuppliers;
    this.httpClientAdapter = httpClientAdapter;
    this.topicListener = topicListener;
    this.replayExtension = replayExtension;
    this.bayeuxClientFactory = bayeuxClientFactory;
  }

  @Override
  public void start(long startReplayId) {
    logger.debug("StreamingClient starting", () -> ConnectorLoggerImpl.quickMap("startReplayId", startReplayId));
    // A second start while running does nothing, and its startReplayId is ignored.
    if (running.compareAndSet(false, true)) {
      // Seeded before the handshake so that the replay extension holds this topic's starting id
      // when the client begins exchanging messages.
      replayExtension.setStartReplayId(subscribeParams.getTopic(), startReplayId);
      // Runs on every start, so each supplier is called again after a stop and restart, with this
      // client as its argument.
      listenerInfoSuppliers
          .forEach(p -> addListener(p.getFirst(), p.getSecond().apply(this)));
      // Order matters: the adapter must be running before bayeuxStart obtains a transport from it,
      // and the handshake must be sent before waiting for CONNECTED.
      httpStart();
      bayeuxStart(sessionControl.getSessionIdFromConnection());
      bayeuxWaitUntilReady();
    }
  }

  @Override
  public void subscribe(Long resubscribeReplayId) {
    // Read before any overwrite below, so the log line and the already-subscribed warning show the
    // tracker's earlier value.
    Optional<Long> replayIdFromReplayTracker = replayExtension.getReplayId(subscribeParams.getTopic());

    // Each client access is null-checked because subscribe can be called before start or after
    // stop.
    logger.info("Subscribing to channel " + subscribeParams.getTopic(),
                "From replayId " + (resubscribeReplayId != null ? resubscribeReplayId
                    : (replayIdFromReplayTracker.isPresent() ? replayIdFromReplayTracker.get() : "N/A"))
                    + ". Handshaked = " + ((client != null) ? client.isHandshook() : "N/A") + ", connected = "
                    + ((client != null) ? client.isConnected() : "N/A") + ", isResubscribe = " + resubscribeReplayId
                    + ", subscriptions = " + ((client != null) ? client.getChannel(subscribeParams.getTopic()).getSubscribers()
                                                               : "N/A"));

    // Fails instead of subscribing while stopped, when client may be null.
    if (!running.get()) {
      logger.warn("subscribe", "the streaming client is not in the correct state",
                  "An exception will be thrown");
      String message = String.format("Connector[%s] has not been started", bayeuxParameters.getEndpoint());
      throw new ModuleException(message, SalesforceErrorType.SOURCE, new IllegalStateException(message));
    }

    // A non-null id marks a resubscribe; it replaces whatever id is stored for the topic, so
    // passing 42 leaves 42 in the tracker regardless of the earlier value.
    if (resubscribeReplayId != null) {
      logger.debug("Re-subscribing from replayId = " + resubscribeReplayId);
      replayExtension.setReplayIdWithOverwrite(subscribeParams.getTopic(), resubscribeReplayId);
    }

    ClientSessionChannel channel = client.getChannel(subscribeParams.getTopic());
    List<ClientSessionChannel.MessageListener> subscriptions = channel.getSubscribers();
    // Any existing subscriber means this is a duplicate subscribe, and it fails with a SOURCE
    // error instead of adding a second listener.
    if (!subscriptions.isEmpty()) {
      logger.warn("subscribe to channel", "the client was already subscribed",
                  "Throwing an exception",
                  () -> ConnectorLoggerImpl
                      .quickMap("channel", subscribeParams.getTopic(), "fromReplayId", replayIdFromReplayTracker));
      String message =
          String.format("Already subscribed to %s [%s]", subscribeParams.getTopic(), bayeuxParameters.getEndpoint());
      throw new ModuleException(message, SalesforceErrorType.SOURCE, new IllegalStateException(message));
    }

    // The SubscribeListener is given the session control and this client, so it can act on the
    // subscription reply.
    channel.subscribe(topicListener, new SubscribeListener(sessionControl, this));
  }

  @Override
  public void stop() {
    // Only the call that flips running from true to false tears down; Bayeux goes first so the
    // client disconnects while its HTTP transport is still up.
    if (running.compareAndSet(true, false)) {
      bayeuxStop();
      httpStop();
    }
  }

  /**
   * Any failure, checked or not, is rethrown as a SOURCE ModuleException that names the endpoint.
   */
  private void httpStart() {
    try {
      httpClientAdapter.start();
    } catch (Exception e) {
      throw new ModuleException("Unable to start httpClient: " + bayeuxParameters.getEndpoint(),
                                SalesforceErrorType.SOURCE, e);
    }
  }

  /**
   * Skipped when no adapter was given; a failure to stop is rethrown, so stop itself can throw.
   */
  private void httpStop() {
    if (httpClientAdapter != null) {
      try {
        logger.debug("Stopping the http client", () -> ConnectorLoggerImpl.quickMap("httpClient", httpClientAdapter));
        httpClientAdapter.stop();
      } catch (Exception e) {
        throw new ModuleException("Unable to stop httpClient: " + bayeuxParameters.getEndpoint(),
                                  SalesforceErrorType.SOURCE, e);
      }
    }
  }

  private void bayeuxStart(final String bearerToken) {
    logger.debug("Starting the BayeuxClient",
                 () -> ConnectorLoggerImpl
                     .quickMap("Salesforce instance", bayeuxParameters.getEndpoint().toString()));
    // Copied, so changes made to this map do not reach the options map held by bayeuxParameters.
    Map<String, Object> options = new HashMap<>(bayeuxParameters.getLongPollingOptions());

    // The transport carries the username and the bearer token, which is the session id passed in
    // from start.
    CustomJettyHttpClientTransport httpTransport = httpClientAdapter
        .getCustomHttpTransport(options, bayeuxParameters.getUsername(), bearerToken);

    try {
      // The lookup, old-client disconnect and new registration all happen under the lock, so the
      // topic's map entry ends up pointing to the client built here.
      BAYEUX_CLIENT_CREATION_LOCK.lock();
      // A client already registered for this topic loses this instance's listeners and is
      // disconnected before it is replaced; without subscribeParams no lookup is done.
      if (subscribeParams != null && sessionControl.clientAlreadyExistsInBayeuxClientsMap(subscribeParams.getTopic())) {
        BayeuxClient oldClient = sessionControl.getBayeuxClientFromBayeuxClientsMap(subscribeParams.getTopic());
        logger.debug("Disconnecting previous bayeux client and removing listeners",
                     () -> ConnectorLoggerImpl.quickMap("oldClient", oldClient));
        removeListeners(oldClient);
        oldClient.disconnect(DISCONNECTING_TIMEOUT);
      } else {
        logger.debug("Could not find an old BayeuxClient to stop before starting the new one");
      }
      // The factory builds the client from the endpoint URL and the prepared transport.
      client = bayeuxClientFactory.create(bayeuxParameters.getEndpoint().toString(), httpTransport);
      logger.debug("Creating a new bayeux client", () -> ConnectorLoggerImpl.quickMap("newClient", client));

      if (subscribeParams != null) {
        logger.debug("BayeuxClient added to client map", () -> ConnectorLoggerImpl
            .quickMap("client", client, "topic", subscribeParams.getTopic()));
        // Registering under the topic lets the next bayeuxStart for that topic find and retire
        // this client.
        sessionControl.addNewClientToBayeuxClientsMap(subscribeParams.getTopic(), client);
      } else {
        logger.debug("The new BayeuxClient has not been added to client map",
                     () -> ConnectorLoggerImpl.quickMap("client", client));
      }

    } finally {
      BAYEUX_CLIENT_CREATION_LOCK.unlock();
    }

    // The extension and listeners are attached outside the lock but before the handshake, so they
    // apply from the first exchange.
    client.addExtension(replayExtension);
    addListeners(client);

    client.handshake();
  }

  private void bayeuxWaitUntilReady() {
    logger.debug("Waiting for the Bayeux client to connect",
                 () -> ConnectorLoggerImpl.quickMap("client", client));
    // Wait until we are connected.
    if (!client.waitFor(CONNECTING_TIMEOUT, BayeuxClient.State.CONNECTED)) {
      // Start fails with a SOURCE error after CONNECTING_TIMEOUT; running stays true and the
      // client stays assigned, so stop still tears it down.
      logger.warn("obtain the CONNECTED state for bayeuxClient",
                  "a timeout occurred",
                  "An exception will be thrown",
                  () -> ConnectorLoggerImpl.quickMap("client", client));
      throw new ModuleException("Timed out waiting for BayeuxClient to connect.", SalesforceErrorType.SOURCE,
                                new StreamingClientException("Timed out waiting for BayeuxClient to connect."));
    }
    logger.debug("BayeuxClient started");
  }

  private void bayeuxStop() {
    if (client != null) {
      logger.debug("Stopping BayeuxClient. Removing client listeners",
                   () -> ConnectorLoggerImpl.quickMap("client", client));
      try {
        // Removing the topic listener and the replay extension is best effort: any exception is
        // logged at debug level and teardown continues.
        ClientSessionChannel channel = client.getChannel(subscribeParams.getTopic());
        channel.removeListener(topicListener);
        logger.debug("Message listener removed successfully", () -> ConnectorLoggerImpl
            .quickMap("listener", topicListener, "channel", subscribeParams.getTopic()));
        client.removeExtension(replayExtension);
        logger.debug("Message extension removed successfully",
                     () -> ConnectorLoggerImpl.quickMap("bayeuxClient", client, "extension", replayExtension));
      } catch (Exception e) {
        logger.debug("No message listener to remove from channel: " + subscribeParams.getTopic());
      }

      // The supplier-built listeners are removed even if the block above failed.
      removeListeners(client);

      // Disconnects only if the client is not already disconnected, waiting up to
      // DISCONNECTING_TIMEOUT.
      if (!client.isDisconnected()) {
        logger.debug("Disconnecting BayeuxClient", () -> ConnectorLoggerImpl.quickMap("client", client));
        client.disconnect(DISCONNECTING_TIMEOUT);
      }
      // Cleared so getClient returns null after stop and the next start builds a fresh client.
      client = null;
    }
  }

  /**
   * Takes the client as a parameter so it can detach listeners from this instance's client or from
   * an older one found in the session map.
   */
  private void removeListeners(BayeuxClient client) {
    for (MessageListenerInfo info : listenerInfos) {
      client.getChannel(info.getChannelName()).removeListener(info.getMessageListener());
    }
  }

  private void addListeners(BayeuxClient client) {
    for (MessageListenerInfo info : listenerInfos) {
      client.getChannel(info.getChannelName()).addListener(info.getMessageListener());
    }
  }

  /**
   * Recorded in a copy-on-write set, which can be iterated safely while other threads add entries.
   */
  private void addListener(String channel, ClientSessionChannel.MessageListener messageListener) {
    listenerInfos.add(new MessageListenerInfo(channel, messageListener));
  }

  @Override
  public SessionControl getSessionControl() {
    return sessionControl;
  }

  @Override
  public BayeuxClient getClient() {
    return client;
  }
}
