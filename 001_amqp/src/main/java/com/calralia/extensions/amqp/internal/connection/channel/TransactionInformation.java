/*
 * Holds the transacted channel and the transaction status for one thread as a plain mutable pair.
 * Neither setter checks its value, so either field may be null until it is set, and callers must
 * coordinate any shared use.
 */
package com.calralia.extensions.amqp.internal.connection.channel;

import com.rabbitmq.client.Channel;

/**
 * The transacted channel and the transaction status of one thread.
 */
public class TransactionInformation {

  private Channel channel;
  private TransactionStatus transactionStatus;

  public Channel getChannel() {
    return channel;
  }

  public void setChannel(Channel channel) {
    this.channel = channel;
  }

  public TransactionStatus getTransactionStatus() {
    return transactionStatus;
  }

  public void setTransactionStatus(TransactionStatus transactionStatus) {
    this.transactionStatus = transactionStatus;
  }
}
