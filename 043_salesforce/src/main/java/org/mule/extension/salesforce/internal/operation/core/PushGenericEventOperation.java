package org.mule.extension.salesforce.internal.operation.core;

import java.util.List;
import java.util.stream.Collectors;

import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.api.stream.GenericStreamingEvent;
import org.mule.extension.salesforce.api.stream.PushEventResult;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.error.provider.CoreOperationErrorTypeProvider;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Operations that relate to creating and using generic streaming
 * channels.
 *
 */
public class PushGenericEventOperation {

  private final static Logger logger = LoggerFactory.getLogger(PushGenericEventOperation.class);

  /**
   * You can push notifications to a generic streaming channel.
   * This operation allows you to push generic event messages to one generic streaming channel.
   * 
   * @param events List of event messages to push to a generic streaming channel
   * @param channelId The generic streaming channel id
   * @param readTimeout Sets the maximum time to wait for a response from the target server.
   * @return A list of {@link PushEventResult}s.
   */
  @Throws({CoreOperationErrorTypeProvider.class})
  public List<PushEventResult> pushGenericEvent(@Connection SalesforceConnection connection,
                                                @Content(primary = true) List<GenericStreamingEvent> events,
                                                String channelId,
                                                @ParameterGroup(name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {
    if (logger.isDebugEnabled()) {
      // This stream runs only when debug is on, which is the reason for the guard. Each event is
      // rendered with toString and joined with ";", so an empty list logs an empty string.
      logger.debug("Push Generic Event operation was called with the following events: {} and channel id: {}",
                   events.stream().map(GenericStreamingEvent::toString).collect(Collectors.joining(";")), channelId);
    }
    // The events and channel id go to the core service as received. One call pushes the whole list
    // to a single channel and returns a list of PushEventResult.
    return connection.getCoreService().pushGenericEvent(events, channelId, readTimeout);
  }
}
