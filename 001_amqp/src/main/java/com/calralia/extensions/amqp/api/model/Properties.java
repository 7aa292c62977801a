/*
 * Holds the AMQP basic properties of a message as twelve optional fields that all start null.
 * Outside code can only read them. Only the nested Builder writes them, through the private field
 * access allowed inside the enclosing class, and build hands back the same instance it has been
 * filling.
 */
package com.calralia.extensions.amqp.api.model;

import com.calralia.extensions.amqp.api.config.DeliveryMode;

import java.io.Serializable;
import java.util.Date;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;

/**
 * The AMQP properties of a received message, as given in its attributes. Built only through {@link Builder}.
 */
public class Properties implements Serializable {

  /**
   * A fixed serial id keeps serialized forms readable across recompiles as long as the fields stay
   * compatible.
   */
  private static final long serialVersionUID = 5121530950584352893L;

  @Parameter
  @Optional
  private String appId;

  @Parameter
  @Optional
  private String clusterId;

  @Parameter
  @Optional
  private String contentEncoding;

  @Parameter
  @Optional
  private String contentType;

  @Parameter
  @Optional
  private String correlationId;

  /**
   * Stored as the enum, so only codes 1 and 2 can be represented; DeliveryMode.fromCode throws
   * IllegalArgumentException for any other code.
   */
  @Parameter
  @Optional
  private DeliveryMode deliveryMode;

  @Parameter
  @Optional
  private String messageId;

  /**
   * Boxed, so a message without a priority reads as null rather than 0.
   */
  @Parameter
  @Optional
  private Integer priority;

  @Parameter
  @Optional
  private String replyTo;

  @Parameter
  @Optional
  private Date timestamp;

  @Parameter
  @Optional
  private String type;

  @Parameter
  @Optional
  private String userId;

  /**
   * Private, so an instance can only come from Builder.
   */
  private Properties() {}

  public String getAppId() {
    return appId;
  }

  public String getClusterId() {
    return clusterId;
  }

  public String getContentEncoding() {
    return contentEncoding;
  }

  public String getContentType() {
    return contentType;
  }

  public String getCorrelationId() {
    return correlationId;
  }

  public DeliveryMode getDeliveryMode() {
    return deliveryMode;
  }

  public String getMessageId() {
    return messageId;
  }

  public Integer getPriority() {
    return priority;
  }

  public String getReplyTo() {
    return replyTo;
  }

  public Date getTimestamp() {
    return timestamp;
  }

  public String getType() {
    return type;
  }

  public String getUserId() {
    return userId;
  }

  /**
   * Each Builder owns one Properties from the moment it is created. Every with-method writes one
   * field and returns the builder for chaining, and a later call on the same field overwrites the
   * earlier value.
   */
  public static class Builder {

    private final Properties properties = new Properties();

    public Builder withAppId(String appId) {
      properties.appId = appId;
      return this;
    }

    public Builder withClusterId(String clusterId) {
      properties.clusterId = clusterId;
      return this;
    }

    public Builder withContentEncoding(String contentEncoding) {
      properties.contentEncoding = contentEncoding;
      return this;
    }

    public Builder withContentType(String contentType) {
      properties.contentType = contentType;
      return this;
    }

    public Builder withCorrelationId(String correlationId) {
      properties.correlationId = correlationId;
      return this;
    }

    public Builder withDeliveryMode(DeliveryMode deliveryMode) {
      properties.deliveryMode = deliveryMode;
      return this;
    }

    public Builder withMessageId(String messageId) {
      properties.messageId = messageId;
      return this;
    }

    public Builder withPriority(Integer priority) {
      properties.priority = priority;
      return this;
    }

    public Builder withReplyTo(String replyTo) {
      properties.replyTo = replyTo;
      return this;
    }

    public Builder withTimestamp(Date timestamp) {
      properties.timestamp = timestamp;
      return this;
    }

    public Builder withType(String type) {
      properties.type = type;
      return this;
    }

    public Builder withUserid(String userId) {
      properties.userId = userId;
      return this;
    }

    /**
     * Returns the builder's own instance rather than a copy. A with-method called after build
     * changes the Properties already returned, and two build calls yield the same object.
     */
    public Properties build() {
      return properties;
    }
  }
}
