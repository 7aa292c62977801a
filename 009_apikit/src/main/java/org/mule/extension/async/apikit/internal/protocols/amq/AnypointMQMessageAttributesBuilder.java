/*
 * Fluent builder for the extension's Anypoint MQ message attributes. Its own setters fill headers,
 * properties, message id, delivery count, content type and ack token, while channel name, channel
 * parameters, server name and protocol come from the generic parent builder. build() checks the
 * parent's mandatory fields, then passes all ten values to the attributes constructor.
 */
package org.mule.extension.async.apikit.internal.protocols.amq;

import java.util.Map;

import org.mule.extension.async.apikit.api.attributes.AnypointMQMessageAttributes;
import org.mule.extension.async.apikit.internal.protocols.AsyncMessageAttributesBuilder;

public class AnypointMQMessageAttributesBuilder
    extends AsyncMessageAttributesBuilder<AnypointMQMessageAttributes, AnypointMQMessageAttributesBuilder> {

  private Map<String, Object> headers;
  private Map<String, Object> properties;
  private String messageId;
  private int deliveryCount;
  private String contentType;
  private String ackToken;

  /**
   * Private, so instances come only from builder().
   */
  private AnypointMQMessageAttributesBuilder() {
  }

  public static AnypointMQMessageAttributesBuilder builder() {
    return new AnypointMQMessageAttributesBuilder();
  }

  /**
   * Returning this, typed as the subclass, lets the parent's setters continue the chain, so
   * channelName(...).serverName(...) can still be followed by headers(...).
   */
  @Override
  protected AnypointMQMessageAttributesBuilder getThis() {
    return this;
  }

  public AnypointMQMessageAttributesBuilder headers(Map<String, Object> headers) {
    this.headers = headers;
    return this;
  }

  public AnypointMQMessageAttributesBuilder properties(Map<String, Object> properties) {
    this.properties = properties;
    return this;
  }

  public AnypointMQMessageAttributesBuilder messageId(String messageId) {
    this.messageId = messageId;
    return this;
  }

  /**
   * If this setter is never called, the count stays at the int default of 0.
   */
  public AnypointMQMessageAttributesBuilder deliveryCount(int deliveryCount) {
    this.deliveryCount = deliveryCount;
    return this;
  }

  public AnypointMQMessageAttributesBuilder contentType(String contentType) {
    this.contentType = contentType;
    return this;
  }

  public AnypointMQMessageAttributesBuilder ackToken(String ackToken) {
    this.ackToken = ackToken;
    return this;
  }

  @Override
  public AnypointMQMessageAttributes build() {
    validateMandatoryFields();
    return new AnypointMQMessageAttributes(channelName, channelParameters, serverName, protocol,
                                           headers, properties, messageId, deliveryCount, contentType, ackToken);
  }


}
