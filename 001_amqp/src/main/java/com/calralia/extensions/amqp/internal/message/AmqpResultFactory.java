/*
 * Turns one consumed AmqpMessage into the operation's Result. The attributes combine the client
 * envelope's delivery tag, redeliver flag, exchange and routing key with the converted properties,
 * the headers and the ack id. The body becomes a stream typed by the resolved content type and
 * encoding.
 */
package com.calralia.extensions.amqp.internal.message;

import com.calralia.extensions.amqp.api.message.AmqpAttributes;
import com.calralia.extensions.amqp.api.message.Envelope;
import com.calralia.extensions.amqp.internal.common.AmqpCommons;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.extension.api.runtime.operation.Result;

/**
 * Builds the result of a received message: its body as a stream, typed with the resolved content type and encoding, and its
 * {@link AmqpAttributes}.
 */
public class AmqpResultFactory {

  public Result<InputStream, AmqpAttributes> createResult(AmqpMessage message, String contentType, String encoding,
                                                          String ackId) {
    com.rabbitmq.client.Envelope envelope = message.getEnvelope();
    // Header values arrive as the client's LongString; they are handed on as plain strings.
    Map<String, Object> headers = new HashMap<>();
    // Absent headers leave an empty map in the attributes rather than null.
    if (message.getProperties().getHeaders() != null) {
      message.getProperties().getHeaders()
          .forEach((name, value) -> headers.put(name, value instanceof com.rabbitmq.client.LongString ? value.toString() : value));
    }
    AmqpAttributes attributes = AmqpAttributes.Builder.newInstance()
        .withEnvelope(new Envelope(envelope.getDeliveryTag(), envelope.isRedeliver(), envelope.getExchange(),
                                   envelope.getRoutingKey()))
        .withProperties(AmqpCommons.getPropertiesFromBasicProperties(message.getProperties()))
        .withHeaders(headers)
        .withAckId(ackId)
        .build();

    MediaType mediaType = MediaType.parse(contentType == null ? "*/*" : contentType);
    if (encoding != null) {
      mediaType = mediaType.withCharset(Charset.forName(encoding));
    }
    // A null body is treated as empty, so the stream and its length of 0 stay valid.
    byte[] body = message.getBody() == null ? new byte[0] : message.getBody();
    return Result.<InputStream, AmqpAttributes>builder()
        .output(new ByteArrayInputStream(body))
        .length(body.length)
        .mediaType(mediaType)
        .attributes(attributes)
        .build();
  }
}
