/*
 * Parameter group that configures the listener's response, with its fields filled by the Mule SDK.
 * The listener can set a default priority through overridePriorityIfNeeded. build then passes the
 * body, properties and headers, together with the caller's routing and config values, to
 * AmqpMessageUtils.toMessage. The delivery mode, confirm flag and returned exchange are exposed
 * only through getters, and build takes its delivery mode as an argument instead of reading the
 * field.
 */
package com.calralia.extensions.amqp.internal.source;

import com.calralia.extensions.amqp.api.config.DeliveryMode;
import com.calralia.extensions.amqp.api.exception.AmqpExtensionException;
import com.calralia.extensions.amqp.api.message.AmqpProperties;
import com.calralia.extensions.amqp.internal.message.AmqpMessageUtils;
import com.calralia.extensions.amqp.internal.model.message.Message;

import java.util.Map;

import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.transformation.TransformationService;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.runtime.parameter.CorrelationInfo;
import org.mule.runtime.extension.api.runtime.parameter.OutboundCorrelationStrategy;

/**
 * The response the listener publishes to the reply-to queue of a message processed successfully.
 */
public class AmqpResponseMessageBuilder {

  /**
   * Defaults to the payload expression, so the response carries the processed payload when no body
   * is configured.
   */
  @Parameter
  @Optional(defaultValue = "#[payload]")
  @Content(primary = true)
  @Summary("The body of the response")
  private TypedValue<Object> body;

  @Parameter
  @Optional
  @NullSafe
  @DisplayName("AMQP Properties")
  @Summary("The AMQP properties of the response")
  private AmqpProperties properties;

  /**
   * Also null safe, so toMessage receives an empty map when no headers are set.
   */
  @Content
  @Parameter
  @Optional
  @NullSafe
  @Summary("The custom headers of the response")
  private Map<String, Object> headers;

  @Parameter
  @Optional
  @Summary("The delivery mode of the response")
  private DeliveryMode deliveryMode;

  /**
   * Boxed, so an unset value stays null and the caller picks the fallback.
   */
  @Parameter
  @Optional
  @Summary("Whether the publisher waits for the broker to confirm the response")
  private Boolean requestBrokerConfirms;

  @Parameter
  @Optional
  @Summary("The exchange to which the response is published if it is returned as unroutable")
  private String returnedMessageExchange;

  /**
   * The argument order differs from toMessage's: immediate comes before mandatory here but after
   * it there, and the call puts each in its place.
   */
  public Message build(boolean immediate, boolean mandatory, String routingKey, String exchange, String configContentType,
                       String configEncoding, DeliveryMode deliveryMode,
                       OutboundCorrelationStrategy outboundCorrelationStrategy, CorrelationInfo correlationInfo,
                       TransformationService transformationService)
      throws AmqpExtensionException {
    return AmqpMessageUtils.toMessage(body, properties, headers, mandatory, immediate, routingKey, exchange, configContentType,
                                      configEncoding, deliveryMode, outboundCorrelationStrategy, correlationInfo,
                                      transformationService);
  }

  /**
   * Only a priority the response does not set is replaced.
   */
  public void overridePriorityIfNeeded(Integer priority) {
    // Creates the properties when they are missing, so a priority can still be set if the field
    // was left null.
    if (properties == null) {
      properties = new AmqpProperties();
    }
    // For example, a configured priority of 5 with an argument of 9 keeps 5, and no configured
    // priority with 9 sets 9. A null argument leaves an unset priority null.
    if (properties.getPriority() == null) {
      properties.setPriority(priority);
    }
  }

  public DeliveryMode getDeliveryMode() {
    return deliveryMode;
  }

  public Boolean isRequestBrokerConfirms() {
    return requestBrokerConfirms;
  }

  public String getReturnedMessageExchange() {
    return returnedMessageExchange;
  }
}
