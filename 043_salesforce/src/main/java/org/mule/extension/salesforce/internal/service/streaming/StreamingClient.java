/*
 * Keeps a CometD Bayeux long-polling subscription to Salesforce streaming channels alive across
 * connection and session loss. The start method registers meta-channel listeners, starts the Jetty
 * HttpClient, and builds a BayeuxClient whose transport adds session cookies and an OAuth header
 * to each request; it then handshakes and waits for CONNECTED. The subscribe method records a
 * replay position per topic and subscribes on the current client. When the auth or subscribe
 * listeners see a failure, they start a one-shot scheduler task that waits for disconnection,
 * backs off, gets a token and builds a new client; the handshake listener then re-subscribes every
 * recorded subscription. The listener set, subscription set and replay map outlive each
 * BayeuxClient and are shared by all these paths.
 */
package org.mule.extension.salesforce.internal.service.streaming;

import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;
import org.cometd.bayeux.Channel;
import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSessionChannel;
import org.cometd.client.BayeuxClient;
import org.cometd.client.transport.LongPollingTransport;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpProxy;
import org.eclipse.jetty.client.api.Authentication;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.jetbrains.annotations.NotNull;
import org.mule.extension.salesforce.api.param.ProxyConfiguration;
import org.mule.extension.salesforce.api.stream.ReplayOption;
import org.mule.extension.salesforce.internal.error.SalesforceErrorType;
import org.mule.extension.salesforce.internal.error.exception.service.SalesforceException;
import org.mule.extension.salesforce.internal.error.exception.service.streaming.StreamingClientException;
import org.mule.extension.salesforce.internal.service.connection.bayeux.CustomBasicAuthentication;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replay/streaming client implementation supporting the Salesforce CometD variant. Based on the
 * CometD Java client.
 */
public class StreamingClient {

  private static final Logger logger = LoggerFactory.getLogger(StreamingClient.class);

  private static final String AUTHORIZATION = "Authorization";

  private static final String LOGIN_COOKIE = "login";

  private static final String LOCALEINFO_COOKIE = "com.salesforce.LocaleInfo";

  private static final String SESSIONID_COOKIE = "sid";

  private static final String LANGUAGE_COOKIE = "language";

  /**
   * In milliseconds, this is both the wait for CONNECTED in bayeuxWaitUntilReady and the
   * HttpClient idle timeout.
   */
  private static final long CONNECTING_TIMEOUT = 5000;

  private static final long DISCONNECTING_TIMEOUT = 1000;

  /**
   * Each BackOff.apply sleeps the current delay and then adds this step, so successive waits run
   * 0, 300, 600 and so on up to the 5000 cap.
   */
  private static final long RECONNECT_BACKOFF_INCREMENT = 300;

  private static final long RECONNECT_BACKOFF_MAX = 5 * 1000;

  private final BayeuxParameters bayeuxParameters;

  private final SessionControl sessionControl;

  /**
   * Volatile because the reconnect task replaces it on a scheduler thread while listener threads
   * read it, and bayeuxStop sets it to null.
   */
  private volatile BayeuxClient client;

  private final HttpClient httpClient;

  /**
   * The compareAndSet calls let start and stop each act once per transition, and the reconnect
   * task checks this flag before building a new client.
   */
  private final AtomicBoolean running = new AtomicBoolean(false);

  /**
   * Registrations are kept here because each new BayeuxClient starts without listeners, and
   * addListeners attaches all of them again on every rebuild.
   */
  private final Set<MessageListenerInfo> listenerInfos = new CopyOnWriteArraySet<>();

  /**
   * Subscriptions are added and never removed, so every topic ever subscribed is subscribed again
   * after each successful handshake.
   */
  private final Set<StreamingClient.SubscriptionImpl> subscriptions = new CopyOnWriteArraySet<>();

  /**
   * Maps topic names without their "?" filter to replay positions, and is handed to each client's
   * replay extension. A present key is also how subscribe detects a duplicate topic.
   */
  private final ConcurrentMap<String, Long> replay = new ConcurrentHashMap<>();

  /**
   * Shared across reconnects and reset only on a successful handshake, so repeated failures
   * lengthen the wait up to the cap.
   */
  private final BackOff reconnectBackOff = new BackOff(RECONNECT_BACKOFF_INCREMENT, RECONNECT_BACKOFF_MAX);

  /**
   * Set when the connection drops without an error, so a second lost-connection message does not
   * start another reconnect task; the handshake listener clears it.
   */
  private boolean forceResubscribe;

  /**
   * Set after an invalid replay id; while it is true, subscribe skips the duplicate-topic check so
   * the topic can be subscribed again.
   */
  private boolean resubscribeBecauseOfInvalidReplayId;

  private SchedulerService schedulerService;

  public StreamingClient(ProxyConfiguration proxyConfiguration, BayeuxParameters bayeuxParameters,
                         SessionControl sessionControl, SchedulerService schedulerService) {
    this.bayeuxParameters = bayeuxParameters;
    this.sessionControl = sessionControl;
    // The HttpClient is created once and reused by every BayeuxClient that a reconnect builds.
    this.httpClient = createHttpClient(proxyConfiguration);
    this.schedulerService = schedulerService;
  }

  public void start(SourceCallback callback) throws ConnectionException {
    logger.info("StreamingClient starting.");
    // A second start is a no-op until stop has reset the flag.
    if (running.compareAndSet(false, true)) {
      // Listeners must be registered before bayeuxStart so that addListeners attaches them to the
      // first client. The handshake channel gets both an auth-failure listener and the
      // re-subscribing listener.
      addListener(Channel.META_CONNECT, new AuthFailureListener(callback));
      addListener(Channel.META_HANDSHAKE, new AuthFailureListener(callback));
      addListener(Channel.META_HANDSHAKE, new HandshakeListener());
      httpStart();
      // With false, the token is just the current session id, without validation.
      bayeuxStart(bearerToken(false));
      bayeuxWaitUntilReady();
    }
  }

  /**
   * Subscribes to a specific topic (query) and listens for events
   * @param topic topic to subscribe to
   * @param replayFrom long value to replay form where stopped
   * @param listener method that will be executed when a message is received
   */
  public void subscribe(String topic, long replayFrom, ClientSessionChannel.MessageListener listener) {

    if (!running.get()) {
      String message = String.format("Connector[%s] has not been started", bayeuxParameters.getEndpoint());
      throw new ModuleException(message, SalesforceErrorType.SOURCE, new IllegalStateException(message));
    }

    // The key drops the filter, so "/event/X?a=1" and "/event/X" count as the same topic.
    // putIfAbsent stores replayFrom only the first time, and a non-null result means the topic is
    // already subscribed.
    if (!resubscribeBecauseOfInvalidReplayId && replay.putIfAbsent(removeFilterFromTopicName(topic), replayFrom) != null) {
      String message = String.format("Already subscribed to %s [%s]", topic, bayeuxParameters.getEndpoint());
      throw new ModuleException(message, SalesforceErrorType.SOURCE, new IllegalStateException(message));
    }

    // The constructor adds the subscription to the shared set before subscribing, so later
    // handshakes re-subscribe it even if this attempt fails.
    StreamingClient.SubscriptionImpl subscription = new StreamingClient.SubscriptionImpl(topic, listener);
    subscription.subscribe();
  }

  private String removeFilterFromTopicName(String topicName) {
    return (topicName.contains("?")) ? topicName.substring(0, topicName.indexOf('?')) : topicName;
  }

  /**
   * Synchronized on the same monitor as the reconnect task's running check and bayeuxStart, so a
   * stop cannot slip in between the two.
   */
  public synchronized void stop() {
    if (running.compareAndSet(true, false)) {
      bayeuxStop();
      httpStop();
    }
  }

  private void httpStart() {
    try {
      httpClient.start();
    } catch (Exception e) {
      throw new ModuleException("Unable to start httpClient: " + bayeuxParameters.getEndpoint(), SalesforceErrorType.SOURCE, e);
    }
  }

  private void httpStop() {
    if (httpClient != null) {
      try {
        httpClient.stop();
      } catch (Exception e) {
        throw new ModuleException("Unable to stop httpClient: " + bayeuxParameters.getEndpoint(), SalesforceErrorType.SOURCE, e);
      }
    }
  }

  /**
   * With false, it returns the current session id. With true, it validates the session and reads
   * the id in a loop, sleeping on a local back-off between rounds until the id is non-null; a
   * ConnectionException is logged and rethrown. In both cases the id is read once more before
   * returning.
   */
  private String bearerToken(boolean reauthenticate) throws ConnectionException {
    String bearerToken;

    if (reauthenticate) {
      BackOff reauthenticateBackOff = new BackOff(RECONNECT_BACKOFF_INCREMENT, RECONNECT_BACKOFF_MAX);

      logger.info("StreamingClient re-authenticating.");
      do {
        try {
          sessionControl.validateSession();
          bearerToken = sessionControl.getSessionId();
        } catch (ConnectionException e) {
          logger.error("Obtaining an authorization token failed, waiting {}  ms, then restarting. Error: {}",
                       reauthenticateBackOff.get(), e);
          throw e;
        }
        // The first apply sleeps 0 ms, so only repeated rounds wait.
        reauthenticateBackOff.apply();
      } while (bearerToken == null);
    }
    bearerToken = sessionControl.getSessionId();
    logger.debug("Bearer token obtained.");
    return bearerToken;
  }

  private void bayeuxStart(final String bearerToken) {
    logger.info("BayeuxClient starting.");
    // The options are copied so the transport gets its own map rather than the shared one.
    Map<String, Object> options = new HashMap<>(bayeuxParameters.getLongPollingOptions());

    LongPollingTransport httpTransport = new LongPollingTransport(options, httpClient) {

      @Override
      protected void customize(Request exchange) {
        // Header and cookies are built from the token captured when the transport was created, so
        // a new token takes effect only through a new transport, which bayeuxStart creates on each
        // reconnect.
        super.customize(exchange);
        List<HttpCookie> cookies = new ArrayList<>();

        // We need to include these cookies in each request...
        cookies.add(new HttpCookie(LOCALEINFO_COOKIE, "us"));
        cookies.add(new HttpCookie(LANGUAGE_COOKIE, "en_US"));
        cookies.add(new HttpCookie(LOGIN_COOKIE, bayeuxParameters.getUsername()));
        cookies.add(new HttpCookie(SESSIONID_COOKIE, bearerToken));
        String authHeader = "OAuth " + bearerToken;
        // ... together with the OAuth token in the Authorization header
        exchange.header(AUTHORIZATION, authHeader);
        // Cookies needs to be added before the requests are made
        for (HttpCookie cookie : cookies) {
          exchange.cookie(cookie);
        }
        if (logger.isTraceEnabled()) {
          // Token values are masked so the session id never reaches the logs
          StringBuilder logMsg = new StringBuilder().append("Setting header -> ").append(AUTHORIZATION).append(":")
              .append("OAuth ****").append("; Setting cookies -> ");
          for (HttpCookie cookie : cookies) {
            logMsg.append(cookie.getName()).append(":")
                .append(SESSIONID_COOKIE.equals(cookie.getName()) ? "****" : cookie.getValue()).append(" ");
          }
          logger.trace(logMsg.toString());
        }
      }
    };

    this.client = new BayeuxClient(bayeuxParameters.getEndpoint().toString(), httpTransport);
    // The extension shares this client's replay map, so replay positions carry over to the next
    // BayeuxClient.
    this.client.addExtension(new SalesforceReplayExtension(this.replay, this));
    // Listeners are attached before the handshake so its reply reaches the handshake and
    // auth-failure listeners.
    addListeners(client);
    // The CometD handshake is asynchronous; start then blocks in bayeuxWaitUntilReady, but the
    // reconnect path does not wait.
    this.client.handshake();
  }

  /**
   *
   * @return true if the connection was lost and the subscriptions have not been renewed yet by a successful handshake.
   */
  public Boolean isForceResubscribe() {
    return forceResubscribe;
  }

  private void bayeuxWaitUntilReady() {
    if (!client.waitFor(CONNECTING_TIMEOUT, BayeuxClient.State.CONNECTED)) {
      throw new ModuleException("Timed out waiting for BayeuxClient to connect.", SalesforceErrorType.SOURCE,
                                new StreamingClientException("Timed out waiting for BayeuxClient to connect."));
    }
    logger.debug("BayeuxClient started.");
  }

  private void bayeuxStop() {
    if (client != null) {
      // Disconnects only a live client, but clears the field either way, which ends the wait loop
      // in disconnectBayeuxClient.
      if (!client.isDisconnected()) {
        logger.info("Disconnecting BayeuxClient.");
        client.disconnect(DISCONNECTING_TIMEOUT);
      }
      client = null;
    }
  }

  /**
   * Each call builds its own scheduler limited to one concurrent task, and the finally block shuts
   * it down after its single run.
   */
  private void startAsyncReconnectHandler(final boolean reauthenticate, SourceCallback callback) {
    if (logger.isInfoEnabled()) {
      logger.info(String.format("Starting reconnect handler for BayeuxClient: %s", client));
    }
    SchedulerConfig config = SchedulerConfig.config().withName("StreamingClientScheduler");
    config = config.withMaxConcurrentTasks(1);
    config = config.withWaitAllowed(true);
    Scheduler scheduler = schedulerService.cpuLightScheduler(config);

    // With zero delay the task runs at once, on a scheduler thread rather than the CometD listener
    // thread.
    scheduler.schedule(() -> {
      logger.info("Waiting for the BayeuxClient to disconnect.");
      disconnectBayeuxClient();
      if (logger.isInfoEnabled()) {
        logger.info(String.format("BayeuxClient disconnected, waiting %s ms, then restarting.", reconnectBackOff.get()));
      }
      // Trace: the first reconnect after a successful handshake sleeps 0 ms, the next 300 ms, then
      // 600 ms, because only a successful handshake resets the shared back-off.
      reconnectBackOff.apply();
      try {
        String token = bearerToken(reauthenticate);
        // A client stopped meanwhile is not started again.
        synchronized (StreamingClient.this) {
          if (running.get()) {
            bayeuxStart(token);
          }
        }
      } catch (ConnectionException e) {
        // A failure to get a token is passed to the source callback instead of ending in a new
        // client.
        callback.onConnectionException(e);
      } finally {
        scheduler.shutdown();
      }
    }, 0, TimeUnit.SECONDS);
  }

  /**
   * Polls every 200 ms for up to 25 checks (5000 / 200). If the client is still connected after
   * that, bayeuxStop forces a disconnect and sets the field to null, so the next outer pass finds
   * no client and ends.
   */
  private void disconnectBayeuxClient() {
    final int DISCONNECTION_WAIT_TIMEOUT = 5000;
    final int WAITING_TIME_STEP = 200;

    boolean disconnected = false;
    while (!disconnected) {
      int waitCounter = DISCONNECTION_WAIT_TIMEOUT / WAITING_TIME_STEP;
      BayeuxClient current;
      // The field is read into a local once per check because another thread may set it to null.
      while ((current = client) != null && !current.isDisconnected() && waitCounter != 0) {
        try {
          Thread.sleep(WAITING_TIME_STEP);
          waitCounter--;
        } catch (InterruptedException e) {
          throw new SalesforceException("Thread waiting for BayeuxClient to disconnect interrupted.");
        }
      }

      if (waitCounter == 0) {
        logger.info("Timed out waiting to disconnect, stopping BayeuxClient.");
        bayeuxStop();
      } else {
        disconnected = true;
      }
    }
  }

  @NotNull
  private static HttpClient createHttpClient(ProxyConfiguration proxyConfiguration) {
    HttpClient httpClient = new HttpClient(new SslContextFactory());
    if (proxyConfiguration != null) {
      // A proxy is set up only when a configuration is given, and credentials only when a username
      // is present.
      httpClient.getProxyConfiguration().getProxies()
          .add(new HttpProxy(proxyConfiguration.getHost(), proxyConfiguration.getPort()));

      // The same credentials are registered for both http and https URIs of the proxy host and
      // port.
      if (StringUtils.isNotEmpty(proxyConfiguration.getUsername())) {
        httpClient.getAuthenticationStore()
            .addAuthentication(createAuthentication("http", proxyConfiguration));
        httpClient.getAuthenticationStore()
            .addAuthentication(createAuthentication("https", proxyConfiguration));
      }
    }
    httpClient.setIdleTimeout(CONNECTING_TIMEOUT);
    httpClient.setMaxConnectionsPerDestination(32768);
    return httpClient;
  }

  private static Authentication createAuthentication(String schema, ProxyConfiguration proxyConfiguration) {
    // The scheme, host and port build the URI under which the authentication store matches the
    // proxy.
    return new CustomBasicAuthentication(URI.create(schema + "://" + proxyConfiguration.getHost() + ":"
        + proxyConfiguration.getPort()),
                                         "<<ANY_REALM>>", proxyConfiguration.getUsername(), proxyConfiguration.getPassword());
  }

  private class SubscriptionImpl {

    private final String topic;
    private final ClientSessionChannel.MessageListener consumer;

    private SubscriptionImpl(String topic, ClientSessionChannel.MessageListener consumer) {
      this.topic = topic;
      this.consumer = consumer;
      subscriptions.add(this);
    }

    /**
     * Returns the recorded position for the topic without its filter, or the value of
     * ReplayOption.ALL when none is recorded.
     */
    public long getReplayFrom() {
      Long value;
      return (value = replay.get(removeFilterFromTopicName(topic))) != null ? value
          : Long.parseLong(ReplayOption.ALL.getValue());
    }

    public String getTopic() {
      return topic;
    }

    @Override
    public String toString() {
      return String.format("Subscription [%s:%s]", getTopic(), getReplayFrom());
    }

    void subscribe() {
      logger.info("Subscribing to: {} from replyId: {}", getTopic(), getReplayFrom());
      // Uses whichever client is current, so after a rebuild the subscription goes to the new
      // client.
      ClientSessionChannel channel = client.getChannel(topic);
      channel.subscribe(consumer, new SubscribeListener(this.topic));
    }
  }

  private class HandshakeListener implements ClientSessionChannel.MessageListener {

    public void onMessage(ClientSessionChannel clientSessionChannel, org.cometd.bayeux.Message message) {
      // On success it resets the shared back-off, re-subscribes every recorded subscription and
      // clears forceResubscribe. On the first handshake after start the set is still empty, and
      // later subscriptions go through subscribe.
      if (message.isSuccessful()) {
        reconnectBackOff.reset();
        logger.info("Handshake successful, subscribing.");
        for (StreamingClient.SubscriptionImpl subscription : subscriptions) {
          subscription.subscribe();
        }
        forceResubscribe = Boolean.FALSE;
      } else {
        logger.warn("Handshake failed.");
      }
    }
  }

  private class AuthFailureListener implements ClientSessionChannel.MessageListener {

    private static final String ERROR_401 = "401";
    private static final String ERROR_403 = "403";
    SourceCallback callback;

    /**
     * Leaves the callback null.
     */
    public AuthFailureListener() {
    }

    public AuthFailureListener(SourceCallback callback) {
      this.callback = callback;
    }

    public void onMessage(ClientSessionChannel channel, org.cometd.bayeux.Message message) {
      // Failures are sorted in order: a 401 code means reconnect with re-authentication; a 403
      // code depends on the server's advice; a failure with neither an error nor a failure reason
      // means a plain reconnect, once per loss. Other failures are ignored.
      if (!message.isSuccessful()) {
        String error = (String) message.get(org.cometd.bayeux.Message.ERROR_FIELD);
        String sdfcFailureReason = getSfdcFailureReason(message);
        if (isError(message, ERROR_401)) {
          handle401(sdfcFailureReason, error);
        } else if (isError(message, ERROR_403)) {
          handle403(message, error);
        } else if (error == null && sdfcFailureReason == null && !forceResubscribe) {
          logger.debug("Connection was lost, reconnecting...");
          forceResubscribe = Boolean.TRUE;
          startAsyncReconnectHandler(false, null);
        }
      }
    }

    private void handle401(String sdfcFailureReason, String error) {
      if (logger.isInfoEnabled()) {
        logger.info(String.format("Recovering from error: [%s] with failureReason: [%s]", error, sdfcFailureReason));
      }
      // Passing true makes the reconnect task validate the session before it builds a new client.
      startAsyncReconnectHandler(true, callback);
    }

    private void handle403(org.cometd.bayeux.Message message, String error) {
      Map<String, Object> advice = message.getAdvice();
      // When the advice asks for a handshake, the BayeuxClient re-handshakes by itself and no
      // reconnect task is started; otherwise the client is rebuilt without re-authentication.
      if (advice != null && Message.RECONNECT_HANDSHAKE_VALUE.equals(advice.get(Message.RECONNECT_FIELD))) {
        if (logger.isDebugEnabled()) {
          logger.debug(String.format("Expecting %s to handle [%s] by re-handshaking.",
                                     BayeuxClient.class.getSimpleName(), error));
        }
      } else {
        if (logger.isInfoEnabled()) {
          logger.info(String.format("Recovering from error: [%s]", error));
        }
        startAsyncReconnectHandler(false, null);
      }
    }

    private boolean isError(org.cometd.bayeux.Message message, String errorCode) {
      String error = (String) message.get(org.cometd.bayeux.Message.ERROR_FIELD);
      String failureReason = getSfdcFailureReason(message);
      // This is a prefix match on either field, so an error such as "403::Unknown client" counts
      // as 403.
      return (error != null && error.startsWith(errorCode)) || (failureReason != null && failureReason.startsWith(errorCode));
    }

    /**
     * A cast failure from an unexpected "sfdc" or "failureReason" type is caught and logged, and
     * null is returned as if no reason were present.
     */
    private String getSfdcFailureReason(org.cometd.bayeux.Message message) {
      String failureReason = null;
      try {
        Map<String, Object> ext = message.getExt();
        if (ext != null) {
          Map<String, Object> sfdc = (Map<String, Object>) ext.get("sfdc");
          if (sfdc != null) {
            failureReason = (String) sfdc.get("failureReason");
          }
        }
      } catch (Exception e) {
        logger.warn("Failed to determine 'failureReason' from 'sfdc' message extension.", e);
      }
      return failureReason;
    }
  }

  private class SubscribeListener implements ClientSessionChannel.MessageListener {

    private static final String ERROR = "error";
    private static final String FAILURE = "failure";
    private final String topic;

    SubscribeListener(String topic) {
      this.topic = topic;
    }

    public void onMessage(ClientSessionChannel channel, org.cometd.bayeux.Message message) {
      if (message.isSuccessful()) {
        logger.info("Successfully subscribed to {}", topic);
      } else {
        // Reads the "error" field first and falls back to "failure".
        Object error = message.get(ERROR);
        if (error == null) {
          error = message.get(FAILURE);
        }
        // Invalid replay id: reset the topic's replay position and reconnect
        if (error instanceof String && ((String) error).contains("Please provide a valid ID")) {
          String topicName = (String) message.get("subscription");
          replay.put(topicName, Long.parseLong(ReplayOption.ALL.getValue()));
          // This lets subscribe accept the topic again even though its replay entry already
          // exists.
          resubscribeBecauseOfInvalidReplayId = true;
          startAsyncReconnectHandler(false, null);
        } else {
          // Any other subscribe failure is thrown as a ModuleException on the thread that
          // delivered the message.
          throw new ModuleException(error != null ? error.toString() : (String) message.get(ERROR), SalesforceErrorType.SOURCE);
        }
      }
    }
  }

  private void addListeners(final BayeuxClient client) {
    for (MessageListenerInfo messageListenerInfo : listenerInfos) {
      client.getChannel(messageListenerInfo.getChannelName()).addListener(messageListenerInfo.getMessageListener());
    }
  }

  private void addListener(String channel, ClientSessionChannel.MessageListener messageListener) {
    listenerInfos.add(new MessageListenerInfo(channel, messageListener));
  }

  /**
   * With no equals or hashCode, the listener set keeps every registration, even two alike.
   */
  private static class MessageListenerInfo {

    private String channelName;
    private ClientSessionChannel.MessageListener messageListener;

    MessageListenerInfo(String channelName, ClientSessionChannel.MessageListener messageListener) {
      this.channelName = channelName;
      this.messageListener = messageListener;
    }

    String getChannelName() {
      return channelName;
    }

    ClientSessionChannel.MessageListener getMessageListener() {
      return messageListener;
    }
  }

  /**
   * Holds a growing sleep time: apply sleeps the current value and then raises it by the
   * increment, up to the maximum; reset sets it back to 0.
   */
  private static class BackOff {

    private final Logger logger = LoggerFactory.getLogger(BackOff.class);
    private long maxBackOffIncrement;
    private long backOffIncrement;
    private long sleepTime;

    public BackOff(long backOffIncrement, long maxBackOff) {
      this.backOffIncrement = backOffIncrement;
      this.maxBackOffIncrement = maxBackOff;
    }

    /**
     * If interrupted, the interrupt flag is restored and the delay is not increased.
     */
    public void apply() {
      try {
        Thread.sleep(sleepTime);
        increaseBackOff();
      } catch (InterruptedException e) {
        logger.warn("Interrupted.", e);
        Thread.currentThread().interrupt();
      }
    }

    public void reset() {
      synchronized (this) {
        sleepTime = 0L;
      }
    }

    public long get() {
      long sleepTime;
      synchronized (this) {
        sleepTime = this.sleepTime;
      }
      return sleepTime;
    }

    /**
     * For example, 4800 + 300 is capped at 5000, and further calls stay at 5000.
     */
    private long nextBackOff() {
      long min;
      synchronized (this) {
        min = Math.min(sleepTime + backOffIncrement, maxBackOffIncrement);
      }
      return min;
    }

    /**
     * The nested lock in nextBackOff is the same monitor and is reentrant, so the read and the
     * write happen under one lock.
     */
    private void increaseBackOff() {
      synchronized (this) {
        sleepTime = nextBackOff();
      }
    }
  }

}
