/*
 * Collects the Solace-specific properties of a received message through chained setters. build
 * turns them, together with the channel, server and protocol fields kept by the generic parent
 * builder, into a SolaceMessageAttributes. Instances come only from builder(). The listener
 * handler fills every field from the connector's message properties and then calls build once.
 */
package org.mule.extension.async.apikit.internal.protocols.solace;

import org.mule.extension.async.apikit.api.attributes.SolaceMessageAttributes;
import org.mule.extension.async.apikit.internal.protocols.AsyncMessageAttributesBuilder;

/**
 * The second type argument is this class itself, which lets the parent builder be typed against
 * this subclass.
 */
public class SolaceMessageAttributesBuilder
    extends AsyncMessageAttributesBuilder<SolaceMessageAttributes, SolaceMessageAttributesBuilder> {

  /**
   * Fields left unset keep Java defaults: false for the flags, 0 for priority and timeToLive, and
   * null for the strings and for receiveTimestamp, which as a boxed Long can stay null rather than
   * 0.
   */
  private String deliveryMode;
  private boolean discardIndication;
  private String endpointType;
  private String messageReferenceId;
  private int priority;
  private boolean isRedelivered;
  private long timeToLive;
  private boolean isDMQEligible;
  private boolean isElidingEligible;
  private Long receiveTimestamp;
  private String contentType;
  private boolean isReply;

  /**
   * Private, so outside code can only obtain instances through builder().
   */
  private SolaceMessageAttributesBuilder() {

  }

  public static SolaceMessageAttributesBuilder builder() {
    return new SolaceMessageAttributesBuilder();
  }

  @Override
  protected SolaceMessageAttributesBuilder getThis() {
    return this;
  }

  public SolaceMessageAttributesBuilder deliveryMode(String deliveryMode) {
    this.deliveryMode = deliveryMode;
    return this;
  }

  public SolaceMessageAttributesBuilder discardIndication(boolean discardIndication) {
    this.discardIndication = discardIndication;
    return this;
  }

  public SolaceMessageAttributesBuilder endpointType(String endpointType) {
    this.endpointType = endpointType;
    return this;
  }

  public SolaceMessageAttributesBuilder messageReferenceId(String messageReferenceId) {
    this.messageReferenceId = messageReferenceId;
    return this;
  }

  public SolaceMessageAttributesBuilder priority(int priority) {
    this.priority = priority;
    return this;
  }

  public SolaceMessageAttributesBuilder isRedelivered(boolean isRedelivered) {
    this.isRedelivered = isRedelivered;
    return this;
  }

  public SolaceMessageAttributesBuilder timeToLive(long timeToLive) {
    this.timeToLive = timeToLive;
    return this;
  }

  public SolaceMessageAttributesBuilder isDMQEligible(boolean isDMQEligible) {
    this.isDMQEligible = isDMQEligible;
    return this;
  }

  public SolaceMessageAttributesBuilder isElidingEligible(boolean isElidingEligible) {
    this.isElidingEligible = isElidingEligible;
    return this;
  }

  public SolaceMessageAttributesBuilder receiveTimestamp(Long receiveTimestamp) {
    this.receiveTimestamp = receiveTimestamp;
    return this;
  }

  public SolaceMessageAttributesBuilder contentType(String contentType) {
    this.contentType = contentType;
    return this;
  }

  public SolaceMessageAttributesBuilder isReply(boolean isReply) {
    this.isReply = isReply;
    return this;
  }

  @Override
  public SolaceMessageAttributes build() {
    // The mandatory-field check runs first, so a missing parent field fails here before any
    // attributes object is created. The argument order must match the SolaceMessageAttributes
    // constructor, with the parent fields first.
    validateMandatoryFields();
    return new SolaceMessageAttributes(channelName, channelParameters, serverName, protocol, deliveryMode, discardIndication,
                                       endpointType, messageReferenceId, priority, isRedelivered, timeToLive, isDMQEligible,
                                       isElidingEligible, receiveTimestamp, contentType, isReply);
  }
}
