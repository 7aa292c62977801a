package com.calralia.extensions.amqp.api.message;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Example;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

public class AmqpProperties {

  /**
   * Content type of the AMQP Message
   */
  @Parameter
  @Optional(defaultValue = "*/*")
  @Example("application/json")
  @Summary("The content type of the message's body")
  private String contentType;

  /**
   * Encoding of the AMQP message's Body
   */
  @Parameter
  @Optional
  @Summary("The content encoding of the message")
  private String contentEncoding;

  /**
   * Priority of the AMQP Message
   */
  @Parameter
  @Optional
  @Summary("The priority to use when publishing to the AMQP broker")
  private Integer priority;

  /**
   * CorrelationId of the AMQP Message
   */
  @Parameter
  @Optional
  @Summary("The correlationId of the Message")
  private String correlationId;

  /**
   * Id of the AMQP Message
   */
  @Parameter
  @Optional
  @Summary("The messageId of the Message")
  private String messageId;

  /**
   * ReplyTo of the AMQP Message
   */
  @Parameter
  @Optional
  @Summary("The queue where a reply to this Message should be sent")
  private String replyTo;

  /**
   * Expiration of the AMQP Message
   */
  @Parameter
  @Optional
  @Summary("Expiration in miliseconds for the message.")
  private Integer expiration;

  /**
   * Time Unit of expiration
   */
  @Parameter
  @Optional(defaultValue = "MILLISECONDS")
  @Example("MILLISECONDS")
  @Summary("Expiration in miliseconds for the message.")
  private TimeUnit expirationTimeUnit;

  /**
   * UserId of the AMQP Message.
   */
  @Parameter
  @Optional
  @Summary("User Id of the message")
  private String userId;

  /**
   * AppId of the AMQP message.
   */
  @Parameter
  @Optional
  @Summary("App Id of the message")
  private String appId;

  /**
   * ClusterId of the AMQP message.
   */
  @Parameter
  @Optional
  @Summary("Cluster Id of the message")
  private String clusterId;

  /**
   * DateTime of the AMQP message
   */
  @Parameter
  @Optional
  @Summary("Timestamp field of the message")
  private Date timestamp;

  /**
   * Type of the AMQP message
   */
  @Parameter
  @Optional
  @Summary("Type of the AMQP message. Field that can be used by the app.")
  private String type;

  /**
   * Leaves every field null, including contentType and expirationTimeUnit, whose defaults come
   * only from the parameter annotations.
   */
  public AmqpProperties() {}

  /**
   * Delegates to the full constructor with timestamp and type set to null.
   */
  public AmqpProperties(String contentType, String contentEncoding, Integer priority, String correlationId,
                        String replyTo, Integer expiration, String messageId, String userId, String appId, String clusterId) {
    this(contentType, contentEncoding, priority, correlationId, replyTo, expiration, messageId, userId, appId, clusterId, null,
         null);
  }

  /**
   * Sets twelve fields in parameter order, which puts replyTo before expiration and messageId,
   * unlike the field declarations; expirationTimeUnit is not among them and stays null until
   * setExpirationTimeUnit is called.
   */
  public AmqpProperties(String contentType, String contentEncoding, Integer priority, String correlationId,
                        String replyTo, Integer expiration, String messageId, String userId, String appId, String clusterId,
                        Date timestamp, String type) {
    this.contentType = contentType;
    this.contentEncoding = contentEncoding;
    this.priority = priority;
    this.correlationId = correlationId;
    this.replyTo = replyTo;
    this.expiration = expiration;
    this.messageId = messageId;
    this.userId = userId;
    this.appId = appId;
    this.clusterId = clusterId;
    this.timestamp = timestamp;
    this.type = type;
  }

  public String getContentType() {
    return contentType;
  }

  public String getContentEncoding() {
    return contentEncoding;
  }

  public Integer getPriority() {
    return priority;
  }

  public String getCorrelationId() {
    return correlationId;
  }

  public String getReplyTo() {
    return replyTo;
  }

  /**
   * A bare count whose unit comes separately from getExpirationTimeUnit, so the two must be read
   * together, e.g. 5 with SECONDS means five seconds.
   */
  public Integer getExpiration() {
    return expiration;
  }

  public String getUserId() {
    return userId;
  }

  public String getAppId() {
    return appId;
  }

  public String getClusterId() {
    return clusterId;
  }

  public String getMessageId() {
    return messageId;
  }

  public void setMessageId(String messageId) {
    this.messageId = messageId;
  }

  /**
   * Called through AmqpMessageBuilder.setReplyTo, which changes the shared instance in place.
   */
  public void setReplyTo(String replyTo) {
    this.replyTo = replyTo;
  }

  public void setContentType(String contentType) {
    this.contentType = contentType;
  }

  /**
   * AmqpMessageBuilder.overridePriorityIfNeeded calls this only when priority is null, so a
   * priority the user set is kept.
   */
  public void setPriority(Integer priority) {
    this.priority = priority;
  }

  /**
   * Sets contentEncoding, the value getContentEncoding returns.
   */
  public void setEncoding(String contentEncoding) {
    this.contentEncoding = contentEncoding;
  }

  public void setCorrelationId(String correlationId) {
    this.correlationId = correlationId;
  }

  public TimeUnit getExpirationTimeUnit() {
    return expirationTimeUnit;
  }

  public void setExpirationTimeUnit(TimeUnit expirationTimeUnit) {
    this.expirationTimeUnit = expirationTimeUnit;
  }

  /**
   * Only the twelve-argument constructor or the framework sets this, as the class has no setter
   * for it.
   */
  public Date getTimestamp() {
    return timestamp;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }
}
