package com.calralia.extensions.amqp.api.message;

import com.calralia.extensions.amqp.api.config.DeliveryMode;
import com.calralia.extensions.amqp.api.exception.AmqpExtensionException;
import com.calralia.extensions.amqp.internal.message.AmqpMessageUtils;
import com.calralia.extensions.amqp.internal.model.message.Message;

import java.util.Map;

import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.transformation.TransformationService;
import org.mule.runtime.extension.api.annotation.dsl.xml.ParameterDsl;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.runtime.parameter.CorrelationInfo;
import org.mule.runtime.extension.api.runtime.parameter.OutboundCorrelationStrategy;

/**
 * A AmqpMessageBuilder can be used to build a {@link Message}.
 */
public class AmqpMessageBuilder {

  /**
   * Body that will be attached to the AMQP Message
   */
  @Parameter
  @ParameterDsl(allowReferences = false)
  @Content(primary = true)
  @Summary("The body of the Message")
  private TypedValue<Object> body;

  /**
   * AMQP Properties of the Message
   */
  @Parameter
  @Optional
  @NullSafe
  @DisplayName("AMQP Properties")
  @Summary("The AMQP properties that should be set to this Message")
  private AmqpProperties properties;

  /**
   * Custom headers of the Message
   */
  @Content
  @Parameter
  @Optional
  @NullSafe
  @Summary("The custom headers that may be set to this Message")
  private Map<String, Object> headers;

  /**
   * Builds the message with all the attributes given
   * 
   * @param immediate             flag that indicates if the message is imediate
   * @param mandatory             flag that indicates if the message is mandadory
   * @param routingKey            the RoutingKey of the channel where the message will be
   *                              sent
   * @param exchange              the Exchange of the channel where the message will be sent
   * @param configContentType     the content type that will be use if none have been set
   *                              to this message
   * @param configEncoding        the encoding that will be use if none have been set to
   *                              this message
   * @param deliveryMode          the delivery mode of the messages sent from this
   *                              connector
   * @param outboundCorrelationStrategy the strategy used to set the correlation id
   * @param correlationInfo       the correlation information of the current event
   * @param transformationService the service used to transform the body
   * @return the built message
   * @throws AmqpExtensionException
   */
  public Message build(boolean immediate,
                       boolean mandatory,
                       String routingKey,
                       String exchange,
                       String configContentType,
                       String configEncoding,
                       DeliveryMode deliveryMode,
                       OutboundCorrelationStrategy outboundCorrelationStrategy,
                       CorrelationInfo correlationInfo,
                       TransformationService transformationService)
      throws AmqpExtensionException {
    // Connection-level values are passed through unchanged. Per the parameter docs, the config
    // content type and encoding apply only when the message sets none.
    return AmqpMessageUtils.toMessage(body, properties, headers, mandatory, immediate, routingKey, exchange, configContentType,
                                      configEncoding, deliveryMode, outboundCorrelationStrategy, correlationInfo,
                                      transformationService);
  }

  public String getReplyToQueue() {
    return properties.getReplyTo();
  }

  /**
   * Changes the shared properties object, so any later build call on this builder uses the new
   * reply queue.
   */
  public void setReplyTo(String replyTo) {
    this.properties.setReplyTo(replyTo);
  }

  /**
   * A priority already on the message, including 0, always wins. Only a null priority is replaced,
   * even by a null argument.
   */
  public void overridePriorityIfNeeded(Integer priority) {
    if (properties.getPriority() == null) {
      properties.setPriority(priority);
    }
  }

}
