package org.mule.extension.salesforce.internal.service.streaming.listeners;

import static org.mule.extension.salesforce.internal.logger.ConnectorLoggerImpl.newInstance;
import static org.mule.extension.salesforce.internal.logger.ConnectorLoggerImpl.quickMap;

import java.io.Serializable;
import java.util.Map;

import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSessionChannel;
import org.cometd.client.BayeuxClient;
import org.mule.extension.salesforce.internal.logger.ConnectorLogger;
import org.mule.extension.salesforce.internal.service.streaming.StreamingClient;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;

/**
 * A listener of unsuccessful {@link Message}s received by a {@link BayeuxClient}.
 * <p>
 * This implementation reacts by performing the following actions:
 * <ul>
 * <li>If the {@link Message} corresponds to a <b>401 UNAUTHORIZED</b> error, it starts a reconnection that clears the
 * session.</li>
 * <li>If the {@link Message} corresponds to a <b>403 FORBIDDEN</b> error, it leaves the {@link BayeuxClient} to
 * re-handshake when the advice asks for it, and starts a reconnection otherwise.</li>
 * <li>If the {@link Message} has neither an error nor a failure reason, the connection is considered lost and a
 * reconnection with a forced resubscription is started, unless one is already being forced.</li>
 * </ul>
 * Otherwise, the {@link Message}s received are ignored.</p>
 */
public class AuthFailureListener implements ClientSessionChannel.MessageListener {

  private static final ConnectorLogger logger = newInstance(AuthFailureListener.class);
  private static final String ERROR_401 = "401";
  private static final String ERROR_403 = "403";
  private static final String ERROR = "error";

  private final SourceCallback<Object, Serializable> callback;
  private final StreamingClient streamingClient;

  public AuthFailureListener(SourceCallback<Object, Serializable> callback,
                             StreamingClient streamingClient) {
    this.callback = callback;
    this.streamingClient = streamingClient;
  }

  @Override
  public void onMessage(ClientSessionChannel channel, Message message) {

    // Successful messages never trigger a reconnect. Only failed ones are examined below.
    if (message.isSuccessful()) {
      return;
    }

    // The error field may be absent, so error can be null. The cast assumes any value present is a
    // String.
    final String error = (String) message.get(ERROR);
    final String sdfcFailureReason = getSfdcFailureReason(message);

    logger.debug("A non-successful message has been received",
                 () -> quickMap(new Object[][] {{"instance", streamingClient.getClient().getURL()},
                     {"channel", channel},
                     {"clientId", message.getClientId()},
                     {"message", message},
                     {"error", error},
                     {"sdfcFailureReason", sdfcFailureReason}}));

    // The 401 branch is checked first, so a message matching both codes is handled as 401. The
    // code may come from either the error or the sfdc failure reason.
    if (isError(message, ERROR_401)) {
      logger.debug("a 401 error has occurred", () -> quickMap(ERROR, error,
                                                              "failureReason", sdfcFailureReason));
      // Passing true together with the callback requests the reconnection that clears the session.
      streamingClient.startAsyncReconnectHandler(true, callback);
    } else if (isError(message, ERROR_403)) {
      logger.debug("Handling 403 error", () -> quickMap(new Object[][] {{ERROR, error},
          {"sdfcFailureReason", sdfcFailureReason}}));
      handle403(message, error);
    } else if (error == null && sdfcFailureReason == null && !streamingClient.isForceResubscribe()) {
      logger.debug("Connection was lost, reconnecting...");
      // The flag is set before the handler starts, so a failure arriving in the meantime skips
      // this branch.
      streamingClient.setForceResubscribe(true);
      streamingClient.startAsyncReconnectHandler(false, null);
    }
  }

  private void handle403(Message message, String error) {
    Map<String, Object> advice = message.getAdvice();
    // When the advice asks for a handshake, the BayeuxClient re-handshakes by itself, so no
    // reconnect is started here.
    if (advice != null && "handshake".equals(advice.get("reconnect"))) {
      logger.debug(String.format("Expecting %s to handle [%s] by re-handshaking.",
                                 BayeuxClient.class.getSimpleName(), error));
    } else {
      logger.debug("recovering from error", () -> quickMap(ERROR, error));
      streamingClient.startAsyncReconnectHandler(false, null);
    }
  }

  private boolean isError(Message message, String errorCode) {
    String error = (String) message.get(ERROR);
    String failureReason = getSfdcFailureReason(message);
    // This is a prefix match, so an error such as "403::Unknown client" matches code "403".
    return (error != null && error.startsWith(errorCode)) ||
        (failureReason != null && failureReason.startsWith(errorCode));
  }

  private String getSfdcFailureReason(Message message) {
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
      logger.warn("determine the 'failureReason' from 'sfdc' message extension",
                  "an exception has occurred",
                  "skipping",
                  e);
    }

    return failureReason;
  }

}
