/*
 * Collects the metadata of one received Kafka record and turns it into the module's Kafka message
 * attributes. Callers start from builder() and chain the setters, which mix record fields from
 * this class with channel, server and protocol fields from the parent builder. They finish with
 * build(), which checks the parent's mandatory fields first.
 */
package org.mule.extension.async.apikit.internal.protocols.kafka;

import static java.util.Objects.nonNull;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;

import org.mule.extension.async.apikit.api.attributes.KafkaMessageAttributes;
import org.mule.extension.async.apikit.internal.protocols.AsyncMessageAttributesBuilder;
import org.mule.runtime.core.api.util.IOUtils;

public class KafkaMessageAttributesBuilder
    extends
      AsyncMessageAttributesBuilder<KafkaMessageAttributes, KafkaMessageAttributesBuilder> {

  private int partition;
  private Map<String, String> headers;
  private String key;
  private long offset;
  private ZonedDateTime creationTimestamp;
  private ZonedDateTime logAppendTimestamp;
  /**
   * Boxed so that an absent epoch stays null, while partition and offset default to 0 when never
   * set.
   */
  private Integer leaderEpoch;

  private KafkaMessageAttributesBuilder() {}

  public static KafkaMessageAttributesBuilder builder() {
    return new KafkaMessageAttributesBuilder();
  }

  /**
   * Lets the parent's shared setters return this subtype, so a chain can go from channelName to
   * partition without casts.
   */
  @Override
  protected KafkaMessageAttributesBuilder getThis() {
    return this;
  }

  public KafkaMessageAttributesBuilder partition(int partition) {
    this.partition = partition;
    return this;
  }

  public KafkaMessageAttributesBuilder headers(Map<String, byte[]> headers) {
    Map<String, String> mappedHeaders = new HashMap<>();
    // Each header value is read as text from its raw bytes, so the result holds one string per
    // header name.
    headers.forEach((key, value) -> mappedHeaders.put(key, IOUtils.toString(new ByteArrayInputStream(value))));
    this.headers = mappedHeaders;
    return this;
  }

  public KafkaMessageAttributesBuilder key(InputStream key) {
    // A missing key stream leaves the key null rather than an empty string.
    this.key = nonNull(key) ? IOUtils.toString(key) : null;
    return this;
  }

  public KafkaMessageAttributesBuilder offset(long offset) {
    this.offset = offset;
    return this;
  }

  public KafkaMessageAttributesBuilder creationTimestamp(ZonedDateTime creationTimestamp) {
    this.creationTimestamp = creationTimestamp;
    return this;
  }

  public KafkaMessageAttributesBuilder logAppendTimestamp(ZonedDateTime logAppendTimestamp) {
    this.logAppendTimestamp = logAppendTimestamp;
    return this;
  }

  public KafkaMessageAttributesBuilder leaderEpoch(Integer leaderEpoch) {
    this.leaderEpoch = leaderEpoch;
    return this;
  }

  @Override
  public KafkaMessageAttributes build() {
    validateMandatoryFields();
    return new KafkaMessageAttributes(channelName, channelParameters, serverName, protocol, partition, headers, key, offset,
                                      creationTimestamp, logAppendTimestamp, leaderEpoch);
  }
}
