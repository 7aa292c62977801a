package org.mule.extension.salesforce.internal.operation.core;

import java.util.List;
import java.util.Map;

import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.core.Result;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.error.provider.CoreOperationErrorTypeProvider;
import org.mule.extension.salesforce.internal.metadata.PlatformEventMetadataResolver;
import org.mule.extension.salesforce.internal.operation.util.OperationUtil;
import org.mule.extension.salesforce.internal.service.util.SalesforceUtils;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.metadata.TypeResolver;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Operations that relate to creating and using Salesforce Custom <A href=
 * "http://www.salesforce.com/us/developer/docs/platform_events/index.htm">Platform
 * Events</A>.
 *
 */
public class PublishPlatformEventMessageOperation {

  /**
   * Every message in the list goes to the core service unchanged by this method. Nothing here
   * checks that Event_external_key is unique across messages.
   */
  private static final Logger logger = LoggerFactory.getLogger(PublishPlatformEventMessageOperation.class);

  /**
   * Creates messages for a Salesforce Platform Event object. Note that the value of the Event_external_key property must be unique
   * for each platform event message.
   *
   * To send events from Salesforce to external systems, you must subscribe to Salesforce Workflow, approvals, or Apex triggers
   * that contain Outbound Message action(s).
   *
   * 
   * @param platformEventName The reference name of the PublishPlatformEventMessage object.
   * @param platformEventMessages The custom fields with values that describe the message.
   * @param requestHeaders Request header parameters.
   * @param readTimeout Sets the maximum time to wait for a response from the target server.
   * @return A list of {@link Result}s.
   */
  @Throws({CoreOperationErrorTypeProvider.class})
  public List<Result> publishPlatformEventMessage(@Connection SalesforceConnection connection,
                                                  @DisplayName("Platform Event name") @MetadataKeyId(PlatformEventMetadataResolver.class) String platformEventName,
                                                  @DisplayName("Platform Event Message") @Content(primary = true) @TypeResolver(PlatformEventMetadataResolver.class) List<Map<String, Object>> platformEventMessages,
                                                  @ParameterGroup(name = "Request Headers") RequestHeaders requestHeaders,
                                                  @ParameterGroup(name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {
    // Log arguments are built before debug() checks the level. Without this guard, every call
    // would serialize the whole message list through serializeListOfMapsForLogging even when debug
    // output is off.
    if (logger.isDebugEnabled()) {
      // Headers are logged as the raw parameter group, not in the prepared form that is sent.
      logger.debug(
                   "Publish platform event operation was called with the following platform event name: {}; messages: {} and request headers: {}",
                   platformEventName, SalesforceUtils.serializeListOfMapsForLogging(platformEventMessages), requestHeaders);
    }
    // Headers go through prepareHeaders first. The readTimeout group is passed whole, so the
    // service can let a value set here replace the configured one, as the summary states.
    return connection.getCoreService()
        .publishPlatformEventMessages(platformEventName, platformEventMessages, OperationUtil.prepareHeaders(requestHeaders),
                                      readTimeout);
  }
}
