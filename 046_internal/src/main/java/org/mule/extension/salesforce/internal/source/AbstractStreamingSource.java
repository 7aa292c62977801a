package org.mule.extension.salesforce.internal.source;

import static java.util.Optional.ofNullable;
import static org.mule.extension.helpers.logger.ConnectorLoggerImpl.newInstance;
import static org.mule.extension.helpers.logger.ConnectorLoggerImpl.quickMap;
import static org.mule.extension.salesforce.api.stream.ReplayOption.ONLY_NEW;
import static org.mule.runtime.extension.api.annotation.param.display.Placement.ADVANCED_TAB;
import static org.mule.runtime.http.api.HttpConstants.Method.GET;

import com.sforce.soap.partner.GetServerTimestampResult;
import com.sforce.soap.partner.PartnerConnection;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSessionChannel;
import org.cometd.client.BayeuxClient;
import org.cometd.common.HashMapMessage;
import org.mule.extension.helpers.logger.ConnectorLogger;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.ForceWSCConnection;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.error.SalesforceErrorType;
import org.mule.extension.salesforce.internal.service.streaming.SessionControl;
import org.mule.extension.salesforce.internal.service.streaming.StreamingClient;
import org.mule.extension.salesforce.internal.service.transport.transformer.JsonInputStreamToMap;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.core.api.el.ExpressionManager;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.source.Source;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;

/**
 * Base source for streaming channel subscriptions. Messages received on a replay channel contain a replayId field, which is
 * passed on among the message attributes.
 */
public abstract class AbstractStreamingSource extends Source<Object, java.io.Serializable> implements SessionControl,
    ClientSessionChannel.MessageListener {

  private static final ConnectorLogger logger = newInstance(AbstractStreamingSource.class);

  protected static final String MESSAGE = "message";

  /**
   * Whether to fail at startup when the organization's daily streaming event limit is exhausted.
   */
  @Parameter
  @Placement(tab = ADVANCED_TAB, order = 3)
  @Optional
  @Summary("Throw exception when Organization Daily Limit Exceeded occurs")
  @DisplayName("Throw Exception When Organization Daily Limit Exceeded")
  private boolean throwExceptionWhenOrganizationDailyLimitExceeded;

  @Inject
  protected ExpressionManager expressionManager;

  /**
   * Only its location string is used, passed to the streaming client when it is created in
   * onStart.
   */
  private ComponentLocation componentLocation;

  /**
   * Bayeux clients keyed by channel name, so that an already created client can be fetched again.
   */
  private Map<String, BayeuxClient> bayeuxClientsMap = new ConcurrentHashMap<>();

  @Connection
  private ConnectionProvider<SalesforceConnection> connectionProvider;

  /**
   * A field to hold the Salesforce connection given from the connection provider.
   */
  protected ForceWSCConnection connection;

  /**
   * Set once in onStart from the subclass; its topic decides which daily limit is checked.
   */
  protected SubscribeParams subscribeParams;

  /**
   * Stored in onStart and used by onMessage and triggerSourceRestart, so those callbacks depend on
   * onStart having run first.
   */
  protected SourceCallback<Object, java.io.Serializable> sourceCallback;

  private StreamingClient streamingClient;

  public void onStart(SourceCallback<Object, Serializable> sourceCallback) throws MuleException {
    logger.debug("Source started");
    this.sourceCallback = sourceCallback;
    this.subscribeParams = getSubscribeParams();
    // The provider must yield a ForceWSCConnection; any other SalesforceConnection type makes this
    // cast throw ClassCastException.
    connection = (ForceWSCConnection) connectionProvider.connect();
    logger.info("Connection has been obtained", "Logging hash",
                () -> quickMap("connection", connection));

    // Any failure during validation is rethrown as a ConnectionException carrying the connection,
    // so the runtime handles it as a connection problem rather than a generic start error.
    try {
      validateSession();
      logger.debug("Connection successfully validated at source startup", () -> quickMap("connection", connection));
    } catch (Exception e) {
      logger.error("validating the obtained connection at source startup", e, () -> quickMap("connection", connection));
      throw new ConnectionException(e, connection);
    }

    // Check limits for streaming channel
    if (throwExceptionWhenOrganizationDailyLimitExceeded) {
      // Builds base URL + "/services/data/v" + apiVersion + "/limits", sent as a GET with a
      // 5-second read timeout and bearer session headers.
      String endpoint = connection.getBaseUrl() + "/services/data/v" + connection.getApiVersion() + "/limits";
      HttpResponse limitsResponse =
          connection.send(endpoint, GET, null, getDefaultHttpHeaders(), null,
                          new ReadTimeoutParams(5, TimeUnit.SECONDS));

      // Topics starting with "/topic/" are checked against DailyDurableStreamingApiEvents and
      // every other channel against DailyDurableGenericStreamingApiEvents; Remaining is compared
      // with equals against the Double 0.0, so only a Double zero counts as exhausted.
      Map<String, Object> responseAsMap = new JsonInputStreamToMap().transform(limitsResponse.getEntity().getContent());
      // Check maximum total events
      if ((subscribeParams.getTopic().startsWith("/topic/")
          && ((Map<String, Object>) responseAsMap.get("DailyDurableStreamingApiEvents")).get("Remaining").equals(0.0))
          || (!subscribeParams.getTopic().startsWith("/topic/")
              && ((Map<String, Object>) responseAsMap.get("DailyDurableGenericStreamingApiEvents")).get("Remaining")
                  .equals(0.0))) {

        // Throwing here stops onStart before any streaming client is created.
        throw new ModuleException("Organization total events daily limit exceeded", SalesforceErrorType.LIMIT_EXCEEDED);
      }
    }

    // Uses the ONLY_NEW replay option unless a subclass overrides getStartReplayId.
    long replayId = getStartReplayId();
    logger.info("Starting StreamingClient", "Start replayId from source config = " + replayId);
    streamingClient = connection.createStreamingClient(this, subscribeParams, this, componentLocation.getLocation());
    streamingClient.start(replayId);
  }

  public void onStop() {
    logger.debug("Source stopped", () -> quickMap("source", this));
    // Stop the streaming client if present
    ofNullable(streamingClient).ifPresent(StreamingClient::stop);

    logger.debug("Disconnecting connection", () -> quickMap("connection", connection));
    connectionProvider.disconnect(connection);
  }

  @Override
  public void onMessage(ClientSessionChannel channel, Message message) {
    logger.debug(String.format("Message received: %s.", message));
    Result.Builder<Object, java.io.Serializable> resultBuilder = Result.builder();

    // Messages of any other type are passed on as raw data with no attributes and no replay id
    // checks.
    if (!(message instanceof HashMapMessage)) {
      // pass the raw data on for messages of an unexpected type
      final Result<Object, Serializable> result = resultBuilder.output(message.getData()).build();
      logger.debug("Processing a message that's not HashMapMessage", () -> quickMap("message", message));
      sourceCallback.handle(result);
    } else {
      Map<String, Object> data = message.getDataAsMap();
      // A message is processed only when its data holds an "event" map containing "replayId"; any
      // other shape falls through to the warning below and is dropped.
      if (data != null && data.size() != 0 && data.containsKey("event") && ((Map) data.get("event")).containsKey("replayId")) {
        final Map<String, Object> event = (Map<String, Object>) data.get("event");
        // Parsing the string form accepts a replayId that arrives as any number type or numeric
        // text; a non-numeric value throws NumberFormatException.
        final Long replayId = Long.parseLong(event.get("replayId").toString());

        // Attributes hold the channel plus every event entry; because the event entries are copied
        // after it, an event key named "channel" would replace the message channel.
        final Map<String, Object> inboundProperties = new HashMap<>();
        inboundProperties.put("channel", message.getChannel());
        for (Map.Entry<String, Object> entry : event.entrySet()) {
          inboundProperties.put(entry.getKey(), entry.getValue());
        }
        // The payload is the "sobject" entry when present, otherwise the whole message object.
        resultBuilder.output(data.getOrDefault("sobject", message)).attributes((Serializable) inboundProperties);
        // A failure in the flow handler is reported as a connection exception, which asks the
        // runtime to reconnect the source instead of dropping the error silently.
        try {
          logger.debug("Message sent for processing", () -> quickMap("message", message, "replayId", replayId));
          sourceCallback.handle(resultBuilder.build());
        } catch (Exception e) {
          logger.error("Failed to process received message", e);
          sourceCallback.onConnectionException(new ConnectionException(e.getMessage(), e));
        }
      } else {
        logger.warn("send the message for processing",
                    "one or more key fields of the message (data, event or replayId) is missing", "skipping this message",
                    () -> quickMap("message", message));
      }
    }
  }

  @Override
  public void validateSession() throws ConnectionException {
    final String sessionIdFromConnection = connection.getSessionId();
    // as we are going to change the content of the sessionID header so user http calls could be done during this process
    // without affecting the normal process, we need to save the sessionID, swap it with the fetched one and then
    // execute the service request, after which the sessionID is restored.
    final Exception[] thrownException = new Exception[1];

    logger.debug("Validating current session", () -> quickMap("connection", connection));
    // The lambda cannot rethrow a checked exception or assign a local variable, so it records the
    // failure in the one-element array and returns false. The server timestamp call is a cheap
    // request that proves the connection's session id is still accepted.
    Boolean isSuccessful = connection.executeOverPartnerClient((PartnerConnection partnerConnection) -> {
      final String backupSessionId = partnerConnection.getSessionHeader().getSessionId();
      partnerConnection.setSessionHeader(sessionIdFromConnection);
      try {
        GetServerTimestampResult serverTimestamp = partnerConnection.getServerTimestamp();
        logger.debug("Connection validated successfully. Server timestamp obtained",
                     () -> quickMap("timestamp", serverTimestamp.getTimestamp().toString(), "connection", connection));
        return true;
      } catch (Exception e) {
        logger.error("validating the streaming client connection", e, () -> quickMap("connection", connection));
        thrownException[0] = e;
        return false;
      } finally {
        // Restoring in finally puts back the previous session header whether the timestamp call
        // succeeds or fails.
        partnerConnection.setSessionHeader(backupSessionId);
      }
    }, new HashMap<>(), new ReadTimeoutParams(0, TimeUnit.SECONDS));

    // A false result turns the captured exception into a ConnectionException for the caller.
    if (!isSuccessful) {
      logger.error("validating the streaming client connection", thrownException[0],
                   () -> quickMap("connection", connection));
      throw new ConnectionException(thrownException[0], connection);
    }
  }

  @Override
  public String getSessionIdFromConnection() {
    return connection.getSessionId();
  }


  /**
   * When a new connection is needed, the exception carries the current connection so the runtime
   * can discard it; otherwise only the message is reported.
   */
  @Override
  public void triggerSourceRestart(boolean isNewConnectionNeeded, String errorMessage) {
    logger.info("The streaming client needs to restart the source", "Notifying the runtime",
                () -> quickMap("isNewConnectionNeeded", isNewConnectionNeeded, "errorMessage", errorMessage));

    final ConnectionException connectionException = isNewConnectionNeeded ? new ConnectionException(new Exception(errorMessage),
                                                                                                    connection)
        : new ConnectionException(errorMessage);
    sourceCallback.onConnectionException(connectionException);
  }

  /**
   * Backed by a ConcurrentHashMap, so the streaming client may register and look up clients from
   * other threads; a second client for the same channel replaces the first.
   */
  @Override
  public void addNewClientToBayeuxClientsMap(String channelName, BayeuxClient bayeuxClient) {
    bayeuxClientsMap.put(channelName, bayeuxClient);
  }

  @Override
  public boolean clientAlreadyExistsInBayeuxClientsMap(String channelName) {
    return bayeuxClientsMap.containsKey(channelName);
  }

  @Override
  public BayeuxClient getBayeuxClientFromBayeuxClientsMap(String channelName) {
    return bayeuxClientsMap.get(channelName);
  }

  protected abstract SubscribeParams getSubscribeParams();

  /**
   * Authenticates the limits request with the connection's session id as a bearer token.
   */
  private Map<String, String> getDefaultHttpHeaders() {
    HashMap<String, String> headers = new HashMap<>();
    headers.put("Content-Type", "application/json; charset=UTF-8");
    headers.put("Accept", "application/json");
    headers.put("Authorization", "Bearer " + connection.getSessionId());
    return headers;
  }

  /**
   * Returns the numeric value of the ONLY_NEW replay option; subclasses can override it to start
   * from another replay id.
   */
  public long getStartReplayId() {
    return Long.parseLong(ONLY_NEW.getValue());
  }
}
