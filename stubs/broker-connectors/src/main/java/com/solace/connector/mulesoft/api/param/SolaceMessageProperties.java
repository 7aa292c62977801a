package com.solace.connector.mulesoft.api.param;

/** Stand-in for the Solace connector's properties of a received or published message. */
public class SolaceMessageProperties {

  private String destination;
  private String deliveryMode;
  private String endpointType;
  private String contentType;
  private String correlationId;
  private String applicationMessageId;
  private String messageReferenceId;
  private Long receiveTimestamp;
  private long timeToLive;
  private int priority;
  private boolean redelivered;

  public SolaceMessageProperties() {}

  public SolaceMessageProperties(String destination, String deliveryMode, String endpointType, String contentType,
                                 String applicationMessageId, String messageReferenceId, Long receiveTimestamp,
                                 boolean redelivered) {
    this.destination = destination;
    this.deliveryMode = deliveryMode;
    this.endpointType = endpointType;
    this.contentType = contentType;
    this.applicationMessageId = applicationMessageId;
    this.messageReferenceId = messageReferenceId;
    this.receiveTimestamp = receiveTimestamp;
    this.redelivered = redelivered;
  }

  public String getDestination() {
    return destination;
  }

  /**
   * This stub always answers false here and for eliding, DMQ eligibility and reply; the Solace
   * connector reports each of these flags as the received message carries it.
   */
  public boolean isDiscardIndication() {
    return false;
  }

  public boolean isElidingEligible() {
    return false;
  }

  public boolean isRedelivered() {
    return redelivered;
  }

  public int getPriority() {
    return priority;
  }

  public boolean isDMQEligible() {
    return false;
  }

  public Long getReceiveTimestamp() {
    return receiveTimestamp;
  }

  public long getTimeToLive() {
    return timeToLive;
  }

  public String getContentType() {
    return contentType;
  }

  public String getDeliveryMode() {
    return deliveryMode;
  }

  public String getEndpointType() {
    return endpointType;
  }

  public String getMessageReferenceId() {
    return messageReferenceId;
  }

  public boolean isReply() {
    return false;
  }

  public String getCorrelationId() {
    return correlationId;
  }

  public String getApplicationMessageId() {
    return applicationMessageId;
  }
}
