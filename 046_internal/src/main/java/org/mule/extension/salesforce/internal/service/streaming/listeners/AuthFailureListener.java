/*
 * Reacts to unsuccessful Bayeux messages on the channel it listens to, sorts each failure and asks
 * the streaming client's session control to restart the source. A failure reason is read from two
 * places: the top-level "error" field and the "failureReason" entry inside the "sfdc" extension
 * map. A status code counts as matched when either string starts with it. 401 failures restart
 * with the first argument true. A 403 defers to a re-handshake when the server advice asks for
 * one, and otherwise restarts with false. A message with neither string is treated as a lost
 * connection, and any other failure also restarts with false.
 */
package org.mule.extension.salesforce.internal.service.streaming.listeners;

import java.util.Map;

import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSessionChannel;
import org.cometd.client.BayeuxClient;
import org.mule.extension.helpers.logger.ConnectorLogger;
import org.mule.extension.helpers.logger.ConnectorLoggerImpl;
import org.mule.extension.salesforce.internal.service.streaming.StreamingClient;

/**
 * Listens to failure messages
 *
 */
public class AuthFailureListener implements ClientSessionChannel.MessageListener {

  private static final ConnectorLogger logger = ConnectorLoggerImpl.newInstance(AuthFailureListener.class);

  /**
   * Matched by prefix, so an error string such as "401::Authentication invalid" counts as a 401.
   */
  private static final String ERROR_401 = "401";
  private static final String ERROR_403 = "403";
  private static final String ERROR = "error";
  /**
   * Supplies the client URL for logging and the session control that receives every restart
   * request.
   */
  private final StreamingClient streamingClient;

  public AuthFailureListener(final StreamingClient streamingClient) {
    this.streamingClient = streamingClient;
  }

  /**
   * This method is triggered on unsuccessful messages.
   */
  @Override
  public void onMessage(final ClientSessionChannel channel, final Message message) {
    // Successful messages need no handling; only failures go on.
    if (message.isSuccessful()) {
      return;
    }

    // Read once here for logging and as the restart reason; isError reads both fields again on its
    // own.
    String error = (String) message.get(ERROR);
    String sdfcFailureReason = getSfdcFailureReason(message);

    logger.info("A non-successful message has been received", "Error handling routine follows",
                () -> ConnectorLoggerImpl.quickMap(new Object[][] {
                    {"instance", streamingClient.getClient().getURL()},
                    {"channel", channel},
                    {"clientId", message.getClientId()},
                    {"message", message},
                    {"error", error},
                    {"sdfcFailureReason", sdfcFailureReason}
                }));

    // 401 is tested before 403, so a message whose two fields carry different codes takes the 401
    // path.
    if (isError(message, ERROR_401)) {
      // The sessionId is not valid anymore but it might be used on other stream
      // sources connected
      // to the same streamingClient. We need to try reconnection to see if we can get
      // a new
      // sessionId.
      logger.warn("connect to Salesforce streaming server", "a 401 error has been returned", "Reconnecting",
                  () -> ConnectorLoggerImpl.quickMap(new Object[][] {
                                                                 {"error", error},
                                                                 {"sdfcFailureReason", sdfcFailureReason},
                                                                 {"message", message}
                                                             }));

      // The top-level error is preferred as the restart reason, with a fallback to the sfdc
      // failure reason.
      streamingClient.getSessionControl().triggerSourceRestart(true, error != null ? error : sdfcFailureReason);
    } else if (isError(message, ERROR_403)) {
      logger.warn("connect to Salesforce streaming server", "a 403 error has been returned", "Handling 403",
                  () -> ConnectorLoggerImpl.quickMap(new Object[][] {
                                                                 {"error", error},
                                                                 {"sdfcFailureReason", sdfcFailureReason},
                                                                 {"message", message}
                                                             }));

      // Only the top-level error is passed on; a 403 found only in the sfdc failure reason reaches
      // handle403 with a null error.
      handle403(message, error);
    } else if (error == null && sdfcFailureReason == null) {
      // connection was suddenly lost
      logger.warn("connect to Salesforce streaming server", "connection was lost", "Reconnecting",
                  () -> ConnectorLoggerImpl.quickMap("channel", channel, "message", message));
      // Neither field gives a reason, so a fixed text is passed as the restart reason.
      streamingClient.getSessionControl().triggerSourceRestart(false, "Connection was lost");
    } else {
      // log the authentication error and then recreate the bayeux client
      logger.warn("connect to Salesforce streaming server", "an unknown error has been returned", "Reconnecting",
                  () -> ConnectorLoggerImpl.quickMap("channel", channel, "message", message));
      // Reached when at least one reason is present but it starts with neither 401 nor 403; the
      // non-null one is reported.
      streamingClient.getSessionControl().triggerSourceRestart(false, error != null ? error : sdfcFailureReason);
    }
  }

  /**
   * The advice may provide a re-handshake that we would be after if possible.
   *
   * @param message the current message.
   * @param error   the included error.
   */
  private void handle403(final Message message, final String error) {
    final Map<String, Object> advice = message.getAdvice();
    // When advice "reconnect" equals "handshake", no restart is triggered here and the
    // BayeuxClient is left to re-handshake. A null advice map or any other reconnect value falls
    // through to a restart with false.
    if (advice != null && "handshake".equals(advice.get("reconnect"))) {
      logger.debug(String.format("Expecting %s to handle [%s] by re-handshaking.", BayeuxClient.class.getSimpleName(), error));
    } else {
      logger.debug("recovering from error", () -> ConnectorLoggerImpl.quickMap("error", error));
      streamingClient.getSessionControl().triggerSourceRestart(false, error);
    }
  }

  /**
   * True when either the top-level error or the sfdc failure reason starts with errorCode; null
   * strings never match.
   */
  private boolean isError(final Message message, final String errorCode) {
    String error = (String) message.get(ERROR);
    String failureReason = getSfdcFailureReason(message);

    return (error != null && error.startsWith(errorCode)) || (failureReason != null && failureReason.startsWith(errorCode));
  }

  /**
   * Returns null when there is no ext map, no "sfdc" entry or no failureReason. Any exception
   * while reading, such as an unexpected value type, is logged and also gives null, so onMessage
   * still runs its classification.
   */
  private String getSfdcFailureReason(final Message message) {
    String failureReason = null;

    try {
      Map<String, Object> ext = message.getExt();
      if (ext != null) {
        @SuppressWarnings("unchecked")
        final Map<String, Object> sfdc = (Map<String, Object>) ext.get("sfdc");
        if (sfdc != null) {
          failureReason = (String) sfdc.get("failureReason");
        }
      }
    } catch (final Exception e) {
      logger.warn("determine the 'failureReason' from 'sfdc' message extension", "an exception has occurred", "skipping", e);
    }

    return failureReason;
  }
}
