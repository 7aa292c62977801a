/*
 * Turns the publish operation's inputs into a Message. It resolves the content type and encoding,
 * chooses the correlation id, converts the expiration to milliseconds and builds the AMQP basic
 * properties. It then converts the body to bytes using the resolved encoding. toMessage is the
 * entry point and toBytes serves it, and any failure while reading or converting the body becomes
 * a PUBLISHING error.
 */
package com.calralia.extensions.amqp.internal.message;

import static com.calralia.extensions.amqp.internal.common.AmqpCommons.resolveMessageContentType;
import static com.calralia.extensions.amqp.internal.common.AmqpCommons.resolveMessageEncoding;

import com.calralia.extensions.amqp.api.config.DeliveryMode;
import com.calralia.extensions.amqp.api.exception.AmqpError;
import com.calralia.extensions.amqp.api.exception.AmqpExtensionException;
import com.calralia.extensions.amqp.api.message.AmqpProperties;
import com.calralia.extensions.amqp.internal.model.message.Message;
import com.rabbitmq.client.AMQP;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.transformation.TransformationService;
import org.mule.runtime.extension.api.runtime.parameter.CorrelationInfo;
import org.mule.runtime.extension.api.runtime.parameter.OutboundCorrelationStrategy;

/**
 * Builds the {@link Message} to publish from the user's body, properties and headers.
 */
public final class AmqpMessageUtils {

  /**
   * This is used only for character bodies when no encoding was resolved.
   */
  private static final String DEFAULT_ENCODING = "UTF-8";

  private AmqpMessageUtils() {}

  /**
   * The message's own content type and encoding win over the configured ones. The correlation id set in the properties is
   * always kept; without one, the event's correlation id is sent for ALWAYS, and for AUTO when outbound correlation is enabled.
   */
  public static Message toMessage(TypedValue<Object> body, AmqpProperties properties, Map<String, Object> headers,
                                  boolean mandatory, boolean immediate, String routingKey, String exchange,
                                  String configContentType, String configEncoding, DeliveryMode deliveryMode,
                                  OutboundCorrelationStrategy outboundCorrelationStrategy, CorrelationInfo correlationInfo,
                                  TransformationService transformationService)
      throws AmqpExtensionException {
    // A null properties object is treated as a freshly created default AmqpProperties.
    AmqpProperties props = properties == null ? new AmqpProperties() : properties;
    String contentType = resolveMessageContentType(props.getContentType(), configContentType);
    String encoding = resolveMessageEncoding(props.getContentEncoding(), configEncoding);

    String correlationId = props.getCorrelationId();
    // With no id in the properties, strategy AUTO and outbound correlation disabled, correlationId
    // stays null, while ALWAYS would take the event's id. Any other strategy, or a null
    // correlationInfo, sends no event id.
    if (correlationId == null && correlationInfo != null
        && (outboundCorrelationStrategy == OutboundCorrelationStrategy.ALWAYS
            || (outboundCorrelationStrategy == OutboundCorrelationStrategy.AUTO
                && correlationInfo.isOutboundCorrelationEnabled()))) {
      correlationId = correlationInfo.getCorrelationId();
    }

    String expiration = null;
    // AMQP carries the expiration as a string of milliseconds. An expiration of 5 in SECONDS
    // becomes "5000", and 5 with no unit becomes "5".
    if (props.getExpiration() != null) {
      TimeUnit unit = props.getExpirationTimeUnit() == null ? TimeUnit.MILLISECONDS : props.getExpirationTimeUnit();
      expiration = String.valueOf(unit.toMillis(props.getExpiration()));
    }

    // Builder fields given null stay unset, so a null deliveryMode, priority or timestamp is not
    // sent. The headers map is passed as given.
    AMQP.BasicProperties basicProperties = new AMQP.BasicProperties.Builder()
        .contentType(contentType)
        .contentEncoding(encoding)
        .headers(headers)
        .deliveryMode(deliveryMode == null ? null : deliveryMode.getCode())
        .priority(props.getPriority())
        .correlationId(correlationId)
        .replyTo(props.getReplyTo())
        .expiration(expiration)
        .messageId(props.getMessageId())
        .timestamp(props.getTimestamp())
        .type(props.getType())
        .userId(props.getUserId())
        .appId(props.getAppId())
        .clusterId(props.getClusterId())
        .build();

    // A null routing key is sent as the empty key, and the exchange is passed on unchanged.
    return new Message(toBytes(body, encoding, transformationService), basicProperties, mandatory, immediate,
                       routingKey == null ? "" : routingKey, exchange);
  }

  private static byte[] toBytes(TypedValue<Object> body, String encoding, TransformationService transformationService) {
    // The order of checks decides the conversion. Byte arrays are returned as they are, streams
    // are read to their end, text is encoded, and anything else goes through the transformation
    // service. For example, the string "é" gives two bytes in UTF-8 and one in ISO-8859-1.
    Object value = body == null ? null : body.getValue();
    try {
      if (value == null) {
        return new byte[0];
      } else if (value instanceof byte[]) {
        return (byte[]) value;
      } else if (value instanceof InputStream) {
        // The whole stream is loaded into memory and left consumed, so the same body cannot be
        // read a second time.
        return ((InputStream) value).readAllBytes();
      } else if (value instanceof CharSequence) {
        // Charset.forName throws for an unknown or malformed name, and that exception is wrapped
        // below as a PUBLISHING error.
        return value.toString().getBytes(Charset.forName(encoding == null ? DEFAULT_ENCODING : encoding));
      }
      // This is reached only for non-null values of other types. A result that is not a byte array
      // fails the cast, which the catch below also wraps.
      return (byte[]) transformationService.transform(value, body.getDataType(), DataType.fromType(byte[].class));
    } catch (IOException | RuntimeException e) {
      throw new AmqpExtensionException("The message body could not be read: " + e.getMessage(), AmqpError.PUBLISHING, e);
    }
  }
}
