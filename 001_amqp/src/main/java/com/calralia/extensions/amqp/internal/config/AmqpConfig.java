/*
 * Holds the connector-wide settings that the declared operations and listener share: default
 * encoding and content type, whether missing queues and exchanges may be created from fallback
 * definitions, grouped consumer, publisher and quality-of-service settings, and the correlation id
 * strategy. Most parameters cannot be given as expressions, and unset optional parameters take the
 * defaults declared on them.
 */
package com.calralia.extensions.amqp.internal.config;

import com.calralia.extensions.amqp.api.config.AmqpConsumerConfig;
import com.calralia.extensions.amqp.api.config.AmqpPublisherConfig;
import com.calralia.extensions.amqp.api.config.QualityOfService;
import com.calralia.extensions.amqp.internal.connection.provider.GenericConnectionProvider;
import com.calralia.extensions.amqp.internal.listener.AmqpListener;
import com.calralia.extensions.amqp.internal.operation.AmqpAck;
import com.calralia.extensions.amqp.internal.operation.AmqpConsume;
import com.calralia.extensions.amqp.internal.operation.AmqpPublish;
import com.calralia.extensions.amqp.internal.operation.AmqpPublishConsume;
import com.calralia.extensions.amqp.internal.operation.AmqpReject;

import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.extension.api.annotation.Configuration;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.Sources;
import org.mule.runtime.extension.api.annotation.connectivity.ConnectionProviders;
import org.mule.runtime.extension.api.annotation.param.DefaultEncoding;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.runtime.parameter.OutboundCorrelationStrategy;

/**
 * This class represents an extension configuration, values set in this class
 * are commonly used across multiple operations since they represent something
 * core from the extension.
 *
 */
@Configuration(name = "config")
@Operations({AmqpConsume.class, AmqpPublish.class, AmqpPublishConsume.class, AmqpAck.class, AmqpReject.class})
@ConnectionProviders(GenericConnectionProvider.class)
@Sources(AmqpListener.class)
public class AmqpConfig {

  // The runtime injects its default encoding here; getEncoding falls back to it when no encoding
  // is configured.
  @DefaultEncoding
  private String muleEncoding;

  // This parameter has no default value, so it stays null unless set, and getEncoding then falls
  // back to muleEncoding.
  @Parameter
  @Optional
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Summary("The default encoding of the Message body to be used if the message doesn't communicate it")
  private String encoding;

  @Parameter
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Optional(defaultValue = "*/*")
  @Summary("The default contentType of the link message body to be used if the message doesn't communicate it")
  private String contentType;

  // Defaults to true, so missing queues are created from their fallback definition unless this is
  // turned off.
  @Parameter
  @Optional(defaultValue = "true")
  @Summary("Whether non existing queues will be created according to the fallback definition or an error will be raised if they do not exist.")
  private boolean createFallbackQueue;

  // Defaults to true, which is the createFallbackExchange value that
  // AmqpCommons.declareFallbackExchangeIfNeeded uses to decide between declaring an exchange and
  // throwing.
  @Parameter
  @Optional(defaultValue = "true")
  @Summary("Whether non existing exchanges will be created according to the fallback definition or an error will be raised if they do not exist.")
  private boolean createFallbackExchange;

  // The group's parameters appear directly in the configuration's DSL rather than in a nested
  // object, as showInDsl is set.
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Placement(tab = "Consumer")
  @ParameterGroup(name = "Consumer Config", showInDsl = true)
  @Summary("Configuration parameters for consuming messages from a AMQP queue")
  private AmqpConsumerConfig consumerConfig;

  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Placement(tab = "Publisher")
  @ParameterGroup(name = "Publisher Config", showInDsl = true)
  @Summary("Configuration parameters for consuming messages from a AMQP queue")
  private AmqpPublisherConfig publisherConfig;

  // The prefetch settings are grouped on their own tab; the QualityOfService value is the kind
  // AmqpCommons.createAmqpChannel applies with basicQos on non-transactional channels.
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Placement(tab = "Quality of Service")
  @ParameterGroup(name = "Quality of Service Config", showInDsl = true)
  @Summary("Quality of Service Config")
  private QualityOfService qualityOfService;

  // The field initializer repeats the AUTO default, so the value holds even if nothing is
  // injected.
  @Parameter
  @Optional(defaultValue = "AUTO")
  private OutboundCorrelationStrategy sendCorrelationId = OutboundCorrelationStrategy.AUTO;


  public AmqpConsumerConfig getConsumerConfig() {
    return consumerConfig;
  }

  public void setConsumerConfig(AmqpConsumerConfig consumerConfig) {
    this.consumerConfig = consumerConfig;
  }

  public AmqpPublisherConfig getPublisherConfig() {
    return publisherConfig;
  }

  public void setPublisherConfig(AmqpPublisherConfig publisherConfig) {
    this.publisherConfig = publisherConfig;
  }

  public String getContentType() {
    return contentType;
  }

  // An explicit encoding wins. For example, with encoding unset and a runtime default of UTF-8,
  // this returns UTF-8.
  public String getEncoding() {
    return encoding == null ? muleEncoding : encoding;
  }

  public QualityOfService getQualityOfService() {
    return qualityOfService;
  }

  public boolean isCreateFallbackQueue() {
    return createFallbackQueue;
  }

  // The argument is stored directly into createFallbackQueue, so passing true enables creation of
  // missing queues.
  public void setDisableCreationOfFallbackQueues(boolean createFallbackQueue) {
    this.createFallbackQueue = createFallbackQueue;
  }

  public boolean isCreateFallbackExchange() {
    return createFallbackExchange;
  }

  public void setCreateFallbackExchange(boolean createFallbackExchange) {
    this.createFallbackExchange = createFallbackExchange;
  }
}
