/*
 * Carries per-message metadata beside the base channel, server and protocol fields: delivery mode,
 * endpoint type, reference id, priority, time to live, content type, receive timestamp, and flags
 * for discard, redelivery, DMQ and eliding eligibility, and reply. Every value is set by the
 * sixteen-argument constructor and read through getters. The no-argument constructor leaves
 * strings null, numbers 0 and flags false.
 */
package org.mule.extension.async.apikit.api.attributes;

import java.util.Map;

public class SolaceMessageAttributes extends AsyncMessageAttributes {

  private String deliveryMode;

  private boolean discardIndication;

  private String endpointType;

  private String messageReferenceId;

  private int priority;

  private boolean isRedelivered;

  private long timeToLive;

  private boolean isDMQEligible;

  private boolean isElidingEligible;

  /**
   * Boxed, so it can be null, unlike the primitive priority and timeToLive; getReceiveTimestamp
   * returns it unchanged, so callers must check for null before unboxing.
   */
  private Long receiveTimestamp;

  private String contentType;

  private boolean isReply;



  public String getDeliveryMode() {
    return deliveryMode;
  }

  public boolean isDiscardIndication() {
    return discardIndication;
  }

  public String getEndpointType() {
    return endpointType;
  }

  public String getMessageReferenceId() {
    return messageReferenceId;
  }

  public int getPriority() {
    return priority;
  }

  public boolean isRedelivered() {
    return isRedelivered;
  }

  public long getTimeToLive() {
    return timeToLive;
  }

  public boolean isDMQEligible() {
    return isDMQEligible;
  }


  public boolean isElidingEligible() {
    return isElidingEligible;
  }


  public Long getReceiveTimestamp() {
    return receiveTimestamp;
  }

  public String getContentType() {
    return contentType;
  }

  public boolean isReply() {
    return isReply;
  }

  public SolaceMessageAttributes() {
    super();
  }

  /**
   * Arguments are positional and several neighbours share a type, so callers must keep this order.
   * discardIndication comes after deliveryMode, isRedelivered after priority, then isDMQEligible
   * and isElidingEligible, and isReply comes last.
   */
  public SolaceMessageAttributes(String channelName, Map<String, String> channelParameters, String serverName, String protocol,
                                 String deliveryMode, boolean discardIndication, String endpointType,
                                 String messageReferenceId, int priority, boolean isRedelivered, long timeToLive,
                                 boolean isDMQEligible, boolean isElidingEligible, Long receiveTimestamp, String contentType,
                                 boolean isReply) {
    super(channelName, channelParameters, serverName, protocol);
    this.deliveryMode = deliveryMode;
    this.discardIndication = discardIndication;
    this.endpointType = endpointType;
    this.messageReferenceId = messageReferenceId;
    this.priority = priority;
    this.isRedelivered = isRedelivered;
    this.timeToLive = timeToLive;
    this.isDMQEligible = isDMQEligible;
    this.isElidingEligible = isElidingEligible;
    this.receiveTimestamp = receiveTimestamp;
    this.contentType = contentType;
    this.isReply = isReply;
  }
}
