package org.mule.extension.async.apikit.internal.protocols.kafka;

import static org.mule.runtime.api.meta.ExpressionSupport.NOT_SUPPORTED;

import java.util.Objects;

import org.mule.extension.async.apikit.internal.protocols.ServerConfig;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.reference.ConfigReference;

/**
 * Holds a reference to the producer and consumer configuration for Apache Kafka as defined in the Mule Kafka Connector.
 */
public class KafkaConfig implements ServerConfig {

  /**
   * Server key. Corresponds to the server names defined in the AsyncAPI specification.
   */
  @Parameter
  @Expression(NOT_SUPPORTED)
  private String serverKey;

  /**
   * Name of the {@link org.mule.runtime.api.meta.NamedObject} within the
   * registry of the application.
   */
  @Parameter
  @Optional
  @Expression(NOT_SUPPORTED)
  @ConfigReference(namespace = "KAFKA", name = "producer-config")
  private String producerConfigRef;

  /**
   * Name of the {@link org.mule.runtime.api.meta.NamedObject} within the
   * registry of the application.
   */
  @Parameter
  @Optional
  @Expression(NOT_SUPPORTED)
  @ConfigReference(namespace = "KAFKA", name = "consumer-config")
  private String consumerConfigRef;

  /**
   * The extension framework fills the annotated fields, so a public no-arg constructor is kept.
   */
  public KafkaConfig() {};

  /**
   * Compared with server names in the AsyncAPI document when picking the Kafka config for a
   * server.
   */
  @Override
  public String getServerKey() {
    return serverKey;
  }

  /**
   * Null when no producer config is set, since the parameter is optional.
   */
  public String getProducerConfigRef() {
    return producerConfigRef;
  }

  /**
   * Null when no consumer config is set, since the parameter is optional.
   */
  public String getConsumerConfigRef() {
    return consumerConfigRef;
  }

  /**
   * Equality covers all three fields. Two configs with the same server key but different producer
   * or consumer refs are therefore distinct.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;
    KafkaConfig that = (KafkaConfig) o;
    return Objects.equals(serverKey, that.serverKey) && Objects.equals(producerConfigRef, that.producerConfigRef)
        && Objects.equals(consumerConfigRef, that.consumerConfigRef);
  }

  @Override
  public int hashCode() {
    return Objects.hash(serverKey, producerConfigRef, consumerConfigRef);
  }
}
