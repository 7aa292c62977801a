/*
 * Wraps a CometD long-polling BayeuxClient whose lifecycle is driven by an atomic running flag.
 * start() does its work only when the flag goes from stopped to started: it builds the listeners
 * from the supplied functions, starts the HttpClient, takes a bearer token from the session
 * control, then creates and handshakes a BayeuxClient and blocks until it is CONNECTED.
 * subscribe() is only allowed after start(); it records the replayId per topic in a map shared
 * with the replay extension and each subscription. Reconnects run on a one-shot scheduler that
 * tears down the current client, waits on a back-off and starts a replacement under the same
 * monitor that stop() holds.
 */
package org.mule.extension.salesforce.internal.service.streaming;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiFunction;

import org.cometd.bayeux.client.ClientSessionChannel;
import org.cometd.client.BayeuxClient;
import org.eclipse.jetty.client.HttpClient;
import org.mule.extension.salesforce.internal.error.SalesforceErrorType;
import org.mule.extension.salesforce.internal.error.exception.service.SalesforceException;
import org.mule.extension.salesforce.internal.error.exception.service.streaming.StreamingClientException;
import org.mule.extension.salesforce.internal.logger.ConnectorLogger;
import org.mule.extension.salesforce.internal.logger.ConnectorLoggerImpl;
import org.mule.extension.salesforce.internal.service.streaming.listeners.MessageListenerInfo;
import org.mule.extension.salesforce.internal.service.streaming.subscription.SubscriptionImpl;
import org.mule.extension.salesforce.internal.service.streaming.transport.CustomHttpTransport;
import org.mule.extension.salesforce.internal.service.streaming.transport.CustomJettyHttpClientTransport;
import org.mule.extension.salesforce.internal.source.SubscribeParams;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.util.Pair;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;

/**
 *
 * Simple proxy to enable CometD LongPolling client. The only states are
 * started and stopped.
 */
public class StreamingClientImpl implements StreamingClient {
    private static final ConnectorLogger logger = ConnectorLoggerImpl.newInstance(StreamingClientImpl.class);

    /**
     * Milliseconds that bayeuxWaitUntilReady gives the handshake to reach CONNECTED; the
     * disconnect timeout below is also in milliseconds.
     */
    private static final long CONNECTING_TIMEOUT = 5000L;
    private static final long DISCONNECTING_TIMEOUT = 1000L;

    /**
     * These two values are passed to every BackOff here: the long-lived reconnect back-off and
     * each fresh re-authentication back-off.
     */
    private static final long RECONNECT_BACKOFF_INCREMENT = 300L;
    private static final long RECONNECT_BACKOFF_MAX = 5000L;

    // endpoint is used to construct the URI of the BayeuxClient
    private final BayeuxParameters bayeuxParameters;
    private final SessionControl sessionControl;
    /**
     * Volatile because the reconnect thread reads it, bayeuxStart replaces it and bayeuxStop sets
     * it to null; readers copy it to a local before use.
     */
    private volatile BayeuxClient client;
    private final HttpClient httpClient;
    private final SubscribeParams subscribeParams;

    /**
     * Makes start() and stop() no-ops when repeated, and is checked again by the reconnect task so
     * that a client stopped meanwhile is not restarted.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    // tracks the listeners
    private final Set<MessageListenerInfo> listenerInfos = new CopyOnWriteArraySet<>();

    // tracks the infos of listeners that we need to subscribe to
    private final Set<Pair<String, BiFunction<SourceCallback<Object, Serializable>, StreamingClient, ClientSessionChannel.MessageListener>>> listenerInfoSuppliers;

    private final Set<SubscriptionImpl> subscriptions = new CopyOnWriteArraySet<>();

    // tracks the replayId used by each topic
    private final ConcurrentMap<String, Long> replay = new ConcurrentHashMap<>();

    /**
     * A single instance shared by all reconnects of this client, unlike the re-authentication
     * back-off, which bearerToken creates anew on each call.
     */
    private final BackOff reconnectBackOff = new BackOff(RECONNECT_BACKOFF_INCREMENT, RECONNECT_BACKOFF_MAX);

    /**
     * Static, so it serializes client creation across every instance: disconnecting the old client
     * for a topic, creating the new one and registering it happen as one step.
     */
    private static final Lock BAYEUX_CLIENT_CREATION_LOCK = new ReentrantLock();

    private boolean forceResubscribe;

    /**
     * When true, subscribe() short-circuits before putIfAbsent, so the replay map keeps its
     * existing replayId for the topic and no duplicate error is raised.
     */
    private boolean resubscribeBecauseOfInvalidReplayId;

    private SchedulerService schedulerService;

    public StreamingClientImpl(HttpClient httpClient,
                               BayeuxParameters bayeuxParameters, SessionControl sessionControl,
                               SchedulerService schedulerService, SubscribeParams subscribeParams,
                               Set<Pair<String, BiFunction<SourceCallback<Object, Serializable>,
                                       StreamingClient, ClientSessionChannel.MessageListener>>> listenerInfoSuppliers) {
        this.bayeuxParameters = bayeuxParameters;
        this.sessionControl = sessionControl;
        this.schedulerService = schedulerService;
        this.subscribeParams = subscribeParams;
        // The set is kept by reference, so it stays shared with the builder.
        this.listenerInfoSuppliers = listenerInfoSuppliers;
        this.httpClient = httpClient;
    }

    @Override
    public void start(SourceCallback callback) throws ConnectionException {
        logger.debug("StreamingClient starting.");

        // Listeners must exist before bayeuxStart, which attaches them ahead of the handshake, and
        // the HttpClient must run before the transport uses it. If a later step throws, running is
        // already true, so a further start() does nothing until stop().
        if (running.compareAndSet(false, true)) {
            listenerInfoSuppliers.forEach(listenerInfoSupplier -> addListener(listenerInfoSupplier.getFirst(), listenerInfoSupplier.getSecond().apply(callback, this)));

            httpStart();
            bayeuxStart(bearerToken(false));

            bayeuxWaitUntilReady();
        }
    }

    /**
     * The topic comes from subscribeParams, not from the listener; the map key has its filter
     * stripped, so "/topic/A?x=1" and "/topic/A" count as the same subscription.
     */
    public void subscribe(long replayId, ClientSessionChannel.MessageListener listener) {
        if (!running.get()) {
            String message = String.format("Connector[%s] has not been started", bayeuxParameters.getEndpoint());
            throw new ModuleException(message, SalesforceErrorType.SOURCE, new IllegalStateException(message));
        }

        if (!resubscribeBecauseOfInvalidReplayId
                && replay.putIfAbsent(removeFilterFromTopicName(subscribeParams.getTopic()), replayId) != null) {
            String message =
                    String.format("Already subscribed to %s [%s]", subscribeParams.getTopic(), bayeuxParameters.getEndpoint());
            throw new ModuleException(message, SalesforceErrorType.SOURCE, new IllegalStateException(message));
        }

        SubscriptionImpl subscription = new SubscriptionImpl(this, subscribeParams.getTopic(), listener, replay);

        subscription.subscribe();
    }

    /**
     * Cuts at the first '?': "/topic/Accounts?since=1" becomes "/topic/Accounts"; a name without
     * '?' is returned unchanged.
     */
    public static String removeFilterFromTopicName(String topicName) {
        return topicName.contains("?") ? topicName.substring(0, topicName.indexOf('?')) : topicName;
    }

    /**
     * Synchronized on the same monitor the reconnect task holds around bayeuxStart, so a stop
     * cannot interleave with a restart. The Bayeux client stops before the HttpClient its
     * transport uses.
     */
    public synchronized void stop() {
        if (running.compareAndSet(true, false)) {
            bayeuxStop();
            httpStop();
        }
    }

    /**
     * Jetty's start throws a checked Exception, which is rethrown as a ModuleException naming the
     * endpoint.
     */
    private void httpStart() {
        try {
            httpClient.start();
        } catch (Exception e) {
            throw new ModuleException("Unable to start httpClient: " + bayeuxParameters.getEndpoint(),
                    SalesforceErrorType.SOURCE, e);
        }
    }

    private void httpStop() {
        if (httpClient != null) {
            try {
                httpClient.stop();
            } catch (Exception e) {
                throw new ModuleException("Unable to stop httpClient: " + bayeuxParameters.getEndpoint(),
                        SalesforceErrorType.SOURCE, e);
            }
        }
    }

    /**
     * Without reauthenticate, the current session id is returned as it is. With it, the session is
     * validated and read in a loop until the id is non-null, and a ConnectionException is logged
     * and rethrown at once.
     */
    private String bearerToken(boolean reauthenticate) throws ConnectionException {

        if (reauthenticate) {

            BackOff reauthenticateBackOff = new BackOff(RECONNECT_BACKOFF_INCREMENT, RECONNECT_BACKOFF_MAX);

            logger.debug("StreamingClient re-authenticating.");

            String sessionId;

            do {
                try {
                    sessionControl.validateSession();
                    sessionId = sessionControl.getSessionId();
                } catch (ConnectionException e) {
                    logger.warn("obtain an authorization token", "session validation failed",
                            String.format("waiting %s ms, then restarting", reauthenticateBackOff.get()), e);
                    throw e;
                }

                // Runs after every attempt, including the one that returns a non-null id.
                reauthenticateBackOff.apply();

            } while (sessionId == null);
        }

        // The session id is read again here, not taken from the loop's variable.
        final String bearerToken = sessionControl.getSessionId();
        logger.debug("Bearer token obtained");

        return bearerToken;
    }

    private void bayeuxStart(final String bearerToken) {

        logger.debug("Starting the BayeuxClient",
                () -> ConnectorLoggerImpl.quickMap("Salesforce instance", bayeuxParameters.getEndpoint().toString()));

        // A copy, so the transport gets its own map rather than the one held by the parameters.
        Map<String, Object> options = new HashMap<>(bayeuxParameters.getLongPollingOptions());

        CustomJettyHttpClientTransport httpTransport =
                new CustomHttpTransport(options, httpClient, bayeuxParameters.getUsername(), bearerToken);

        try {
            BAYEUX_CLIENT_CREATION_LOCK.lock();
            // A previous client registered for the same topic is disconnected, waiting up to 1000
            // ms, before the new one takes its place in the registry.
            if (subscribeParams != null && sessionControl.clientAlreadyExistsInBayeuxClientsMap(subscribeParams.getTopic())) {
                logger.debug("Disconnecting previous bayeux client.");

                BayeuxClient oldClient = sessionControl.getBayeuxClientFromBayeuxClientsMap(subscribeParams.getTopic());
                oldClient.disconnect(DISCONNECTING_TIMEOUT);
            }

            client = new BayeuxClient(bayeuxParameters.getEndpoint().toString(), httpTransport);

            if (subscribeParams != null) {
                logger.debug("Creating a new bayeux client for: " + subscribeParams.getTopic());

                sessionControl.addNewClientToBayeuxClientsMap(subscribeParams.getTopic(), client);
            }
        } finally {
            BAYEUX_CLIENT_CREATION_LOCK.unlock();
        }

        // the replay extension tracks the replayId of each topic
        client.addExtension(new SalesforceReplayExtension(replay, this));

        // Listeners and the replay extension go on before handshake() so that they see the first
        // messages; handshake() does not block, so start() waits separately.
        addListeners(client);

        client.handshake();
    }

    public boolean isForceResubscribe() {
        return forceResubscribe;
    }

    public void setForceResubscribe(boolean forceResubscribe) {
        this.forceResubscribe = forceResubscribe;
    }

    public void setResubscribeBecauseOfInvalidReplayId(boolean resubscribeBecauseOfInvalidReplayId) {
        this.resubscribeBecauseOfInvalidReplayId = resubscribeBecauseOfInvalidReplayId;
    }

    public Set<SubscriptionImpl> getSubscriptions() {
        return subscriptions;
    }

    public BackOff getReconnectBackOff() {
        return reconnectBackOff;
    }

    public BayeuxClient getClient() {
        return client;
    }

    private void bayeuxWaitUntilReady() {
        // waitFor returns false if CONNECTED is not reached within 5000 ms, and that becomes a
        // ModuleException.
        if (!client.waitFor(CONNECTING_TIMEOUT, BayeuxClient.State.CONNECTED)) {
            throw new ModuleException("Timed out waiting for BayeuxClient to connect.",
                    SalesforceErrorType.SOURCE,
                    new StreamingClientException("Timed out waiting for BayeuxClient to connect."));
        }

        logger.debug("BayeuxClient started");
    }

    private void bayeuxStop() {
        if (client != null) {
            // The disconnect is skipped if the client is already disconnected, but client is
            // always cleared, which ends the wait loop in disconnectBayeuxClient.
            if (!client.isDisconnected()) {
                logger.debug("Disconnecting BayeuxClient");
                client.disconnect(DISCONNECTING_TIMEOUT);
            }

            client = null;
        }
    }

    /**
     * Reconnect the BayeuxClient on a scheduler thread
     *
     * @param reauthenticate whether the session is validated again
     *                       before obtaining the bearer token
     */
    @Override
    public void startAsyncReconnectHandler(final boolean reauthenticate, SourceCallback callback) {

        // Each call builds its own scheduler with one concurrent task and waiting allowed, because
        // the task sleeps while disconnecting.
        logger.debug("Starting reconnect handler for BayeuxClient",
                () -> ConnectorLoggerImpl.quickMap("bayeuxClient", client));

        SchedulerConfig config = SchedulerConfig.config().withName("StreamingClientScheduler");
        config = config.withMaxConcurrentTasks(1);
        config = config.withWaitAllowed(true);

        Scheduler scheduler = schedulerService.cpuLightScheduler(config);

        // Runs with no delay; shutting the scheduler down first lets this running task finish
        // while refusing any new ones, so the scheduler serves one reconnect only.
        scheduler.schedule(() -> {
            scheduler.shutdown();

            logger.debug("Waiting for the BayeuxClient to disconnect.");
            disconnectBayeuxClient();

            logger.debug(String.format("BayeuxClient disconnected, waiting %s ms, then restarting.",
                    reconnectBackOff.get()));

            // The back-off is applied before the running check, so even a stopped client waits
            // once.
            reconnectBackOff.apply();

            if (!running.get()) {
                return;
            }

            try {
                // The token is fetched outside the monitor, so a slow re-authentication does not
                // hold up stop(); running is checked again once the monitor is held.
                String token = bearerToken(reauthenticate);
                // A client stopped meanwhile is not started again.
                synchronized (StreamingClientImpl.this) {
                    if (running.get()) {
                        bayeuxStart(token);
                    }
                }
            } catch (ConnectionException e) {
                // A failed re-authentication is reported to the source rather than retried here.
                callback.onConnectionException(e);
            }

        }, 0, TimeUnit.SECONDS);
    }

    /**
     * Each round allows 5000 / 200 = 25 tries, each calling disconnect() and sleeping 200 ms,
     * which is about 5 s. If all 25 are used, bayeuxStop clears the client, so the next round
     * leaves the loop at once with the counter still at 25 and the method returns.
     */
    private void disconnectBayeuxClient() {
        final int DISCONNECTION_WAIT_TIMEOUT = 5000;
        final int WAITING_TIME_STEP = 200;
        boolean disconnected = false;

        while (!disconnected) {
            int waitCounter = (int) DISCONNECTION_WAIT_TIMEOUT / WAITING_TIME_STEP;
            BayeuxClient current;
            // The volatile field is read into a local once per check, so a concurrent bayeuxStop
            // that sets it to null only ends the loop.
            while ((current = client) != null && !current.isDisconnected() && waitCounter != 0) {
                try {
                    current.disconnect();
                    Thread.sleep(WAITING_TIME_STEP);
                    waitCounter--;
                } catch (InterruptedException e) {
                    // An interrupt ends the wait with a SalesforceException instead of continuing
                    // to retry.
                    logger.error("Waiting to disconnect", e);
                    throw new SalesforceException("Thread waiting for BayeuxClient to disconnect interrupted.");
                }
            }

            if (waitCounter == 0) {
                logger.debug("Timed out waiting to disconnect, stopping BayeuxClient");
                bayeuxStop();
            } else {
                disconnected = true;
            }
        }
    }

    /**
     * Registers every tracked listener on its channel of the given client; bayeuxStart calls this
     * for each new client, so listeners carry over through reconnects.
     */
    private void addListeners(BayeuxClient client) {
        for (MessageListenerInfo info : listenerInfos) {
            client.getChannel(info.getChannelName())
                  .addListener(info.getMessageListener());
        }
    }


    private void addListener(String channel, ClientSessionChannel.MessageListener messageListener) {
        listenerInfos.add(new MessageListenerInfo(channel, messageListener));
    }
}
