/*
 * Wraps a client channel and forwards each Channel method to it with the same arguments, returning
 * its result and letting its exceptions pass unchanged. The only state it adds is the
 * inTransaction flag. Both fields are final and set once in the constructor, so a wrapper never
 * switches channels or transaction status. Listeners, consumers and confirm state all live on the
 * delegate and are shared with anyone else holding it, and closing or aborting the wrapper closes
 * the wrapped channel itself.
 */
package com.calralia.extensions.amqp.internal.connection.channel;

import com.rabbitmq.client.*;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeoutException;

/**
 * A {@link Channel} handed to operations, delegating every call to the client's channel and telling whether it takes part in a
 * transaction (transacted channels are kept open between operations).
 */
public class MuleAmqpChannel implements Channel {

  /**
   * Every call lands here. The wrapper keeps nothing of its own about the channel, so isOpen, the
   * close reason and the channel number all come from this object.
   */
  private final Channel delegate;
  /**
   * Fixed at construction and never changed, so a channel that later calls txSelect through this
   * wrapper still reports the value given here.
   */
  private final boolean inTransaction;

  /**
   * There is no null check, so a null delegate only fails with a NullPointerException at the first
   * forwarded call.
   */
  public MuleAmqpChannel(Channel delegate, boolean inTransaction) {
    this.delegate = delegate;
    this.inTransaction = inTransaction;
  }

  /**
   * Reports only the constructor flag, not whether the broker channel is actually in tx mode.
   */
  public boolean isInTransaction() {
    return inTransaction;
  }

  @Override
  public void abort() throws IOException {
    // Unlike close, abort discards any error raised during the close handshake, so it can be used
    // on a channel that is already failing.
    delegate.abort();
  }

  @Override
  public void abort(int closeCode, String closeMessage) throws IOException {
    // Works like abort but sends the given reply code and text to the broker with the close.
    delegate.abort(closeCode, closeMessage);
  }

  @Override
  public void addConfirmListener(ConfirmListener listener) {
    // Confirm listeners fire only after confirmSelect has been called on the channel.
    delegate.addConfirmListener(listener);
  }

  @Override
  public ConfirmListener addConfirmListener(ConfirmCallback ackCallback, ConfirmCallback nackCallback) {
    // Lambda form; the returned listener is what removeConfirmListener needs to detach it.
    return delegate.addConfirmListener(ackCallback, nackCallback);
  }

  @Override
  public ReturnListener addReturnListener(ReturnCallback returnCallback) {
    // Returns arrive only for mandatory or immediate publishes that the broker cannot route or
    // deliver.
    return delegate.addReturnListener(returnCallback);
  }

  @Override
  public void addReturnListener(ReturnListener listener) {
    // Registers on the delegate, so the listener stays after this wrapper is dropped unless it is
    // removed.
    delegate.addReturnListener(listener);
  }

  @Override
  public void addShutdownListener(ShutdownListener listener) {
    // Fires when the wrapped channel closes, whether through close, abort or a broker or
    // connection error.
    delegate.addShutdownListener(listener);
  }

  @Override
  public CompletableFuture<Command> asyncCompletableRpc(Method method) throws IOException {
    // Sends a raw protocol method and completes the future with the broker's reply.
    return delegate.asyncCompletableRpc(method);
  }

  @Override
  public void asyncRpc(Method method) throws IOException {
    // Sends a raw method without waiting for any reply.
    delegate.asyncRpc(method);
  }

  @Override
  public void basicAck(long deliveryTag, boolean multiple) throws IOException {
    // With multiple true, acks every outstanding tag up to and including deliveryTag; for example,
    // tag 5 acks 1 through 5. Tags belong to one channel, so a tag from another channel makes the
    // broker close this one.
    delegate.basicAck(deliveryTag, multiple);
  }

  @Override
  public void basicCancel(String consumerTag) throws IOException {
    // Stops the consumer with that tag. Deliveries already sent but not yet acked stay
    // unacknowledged until acked, rejected or the channel closes.
    delegate.basicCancel(consumerTag);
  }

  @Override
  public String basicConsume(String queue, Consumer callback) throws IOException {
    // The short form uses autoAck false, so each delivery must be acked or rejected explicitly.
    return delegate.basicConsume(queue, callback);
  }

  @Override
  public String basicConsume(String queue, boolean autoAck, Consumer callback) throws IOException {
    // With autoAck true, the broker treats each message as acked once sent; with false, a basicAck
    // or reject is needed. Returns the consumer tag the broker generated.
    return delegate.basicConsume(queue, autoAck, callback);
  }

  @Override
  public String basicConsume(String queue, DeliverCallback deliverCallback, CancelCallback cancelCallback) throws IOException {
    // Callback form. The returned consumer tag is what basicCancel takes.
    return delegate.basicConsume(queue, deliverCallback, cancelCallback);
  }

  @Override
  public String basicConsume(String queue, DeliverCallback deliverCallback, ConsumerShutdownSignalCallback shutdownSignalCallback) throws IOException {
    // The shutdown callback runs when the channel or connection closes under this consumer.
    return delegate.basicConsume(queue, deliverCallback, shutdownSignalCallback);
  }

  @Override
  public String basicConsume(String queue, boolean autoAck, String consumerTag, Consumer callback) throws IOException {
    // A tag already in use on this channel makes the broker close the channel.
    return delegate.basicConsume(queue, autoAck, consumerTag, callback);
  }

  @Override
  public String basicConsume(String queue, boolean autoAck, DeliverCallback deliverCallback, CancelCallback cancelCallback) throws IOException {
    // The cancel callback runs if the broker cancels the consumer, for example when its queue is
    // deleted.
    return delegate.basicConsume(queue, autoAck, deliverCallback, cancelCallback);
  }

  @Override
  public String basicConsume(String queue, boolean autoAck, DeliverCallback deliverCallback, ConsumerShutdownSignalCallback shutdownSignalCallback) throws IOException {
    return delegate.basicConsume(queue, autoAck, deliverCallback, shutdownSignalCallback);
  }

  @Override
  public String basicConsume(String queue, boolean autoAck, Map<String, Object> arguments, Consumer callback) throws IOException {
    // The arguments map carries broker-specific consumer options, such as consumer priority on
    // RabbitMQ.
    return delegate.basicConsume(queue, autoAck, arguments, callback);
  }

  @Override
  public String basicConsume(String queue, DeliverCallback deliverCallback, CancelCallback cancelCallback, ConsumerShutdownSignalCallback shutdownSignalCallback) throws IOException {
    // Uses autoAck false, with both a cancel and a shutdown callback.
    return delegate.basicConsume(queue, deliverCallback, cancelCallback, shutdownSignalCallback);
  }

  @Override
  public String basicConsume(String queue, boolean autoAck, String consumerTag, DeliverCallback deliverCallback, CancelCallback cancelCallback) throws IOException {
    return delegate.basicConsume(queue, autoAck, consumerTag, deliverCallback, cancelCallback);
  }

  @Override
  public String basicConsume(String queue, boolean autoAck, String consumerTag, DeliverCallback deliverCallback, ConsumerShutdownSignalCallback shutdownSignalCallback) throws IOException {
    return delegate.basicConsume(queue, autoAck, consumerTag, deliverCallback, shutdownSignalCallback);
  }

  @Override
  public String basicConsume(String queue, boolean autoAck, DeliverCallback deliverCallback, CancelCallback cancelCallback, ConsumerShutdownSignalCallback shutdownSignalCallback) throws IOException {
    return delegate.basicConsume(queue, autoAck, deliverCallback, cancelCallback, shutdownSignalCallback);
  }

  @Override
  public String basicConsume(String queue, boolean autoAck, Map<String, Object> arguments, DeliverCallback deliverCallback, CancelCallback cancelCallback) throws IOException {
    return delegate.basicConsume(queue, autoAck, arguments, deliverCallback, cancelCallback);
  }

  @Override
  public String basicConsume(String queue, boolean autoAck, Map<String, Object> arguments, DeliverCallback deliverCallback, ConsumerShutdownSignalCallback shutdownSignalCallback) throws IOException {
    return delegate.basicConsume(queue, autoAck, arguments, deliverCallback, shutdownSignalCallback);
  }

  @Override
  public String basicConsume(String queue, boolean autoAck, String consumerTag, DeliverCallback deliverCallback, CancelCallback cancelCallback, ConsumerShutdownSignalCallback shutdownSignalCallback) throws IOException {
    return delegate.basicConsume(queue, autoAck, consumerTag, deliverCallback, cancelCallback, shutdownSignalCallback);
  }

  @Override
  public String basicConsume(String queue, boolean autoAck, Map<String, Object> arguments, DeliverCallback deliverCallback, CancelCallback cancelCallback, ConsumerShutdownSignalCallback shutdownSignalCallback) throws IOException {
    return delegate.basicConsume(queue, autoAck, arguments, deliverCallback, cancelCallback, shutdownSignalCallback);
  }

  /**
   * Full form: noLocal and exclusive map to the consume flags of the same names, so exclusive
   * fails if the queue already has another consumer.
   */
  @Override
  public String basicConsume(String queue, boolean autoAck, String consumerTag, boolean noLocal, boolean exclusive, Map<String, Object> arguments, Consumer callback) throws IOException {
    return delegate.basicConsume(queue, autoAck, consumerTag, noLocal, exclusive, arguments, callback);
  }

  @Override
  public String basicConsume(String queue, boolean autoAck, String consumerTag, boolean noLocal, boolean exclusive, Map<String, Object> arguments, DeliverCallback deliverCallback, CancelCallback cancelCallback) throws IOException {
    return delegate.basicConsume(queue, autoAck, consumerTag, noLocal, exclusive, arguments, deliverCallback, cancelCallback);
  }

  @Override
  public String basicConsume(String queue, boolean autoAck, String consumerTag, boolean noLocal, boolean exclusive, Map<String, Object> arguments, DeliverCallback deliverCallback, ConsumerShutdownSignalCallback shutdownSignalCallback) throws IOException {
    return delegate.basicConsume(queue, autoAck, consumerTag, noLocal, exclusive, arguments, deliverCallback, shutdownSignalCallback);
  }

  @Override
  public String basicConsume(String queue, boolean autoAck, String consumerTag, boolean noLocal, boolean exclusive, Map<String, Object> arguments, DeliverCallback deliverCallback, CancelCallback cancelCallback, ConsumerShutdownSignalCallback shutdownSignalCallback) throws IOException {
    return delegate.basicConsume(queue, autoAck, consumerTag, noLocal, exclusive, arguments, deliverCallback, cancelCallback, shutdownSignalCallback);
  }

  @Override
  public GetResponse basicGet(String queue, boolean autoAck) throws IOException {
    // Pulls one message synchronously and returns null when the queue is empty, without waiting.
    return delegate.basicGet(queue, autoAck);
  }

  @Override
  public void basicNack(long deliveryTag, boolean multiple, boolean requeue) throws IOException {
    // Like basicReject, but multiple can cover many tags. With requeue false, the message is
    // dropped or sent to the queue's dead-letter exchange if it has one.
    delegate.basicNack(deliveryTag, multiple, requeue);
  }

  @Override
  public void basicPublish(String exchange, String routingKey, AMQP.BasicProperties props, byte[] body) throws IOException {
    // Publishes with mandatory and immediate both false, so an unroutable message is dropped
    // silently.
    delegate.basicPublish(exchange, routingKey, props, body);
  }

  @Override
  public void basicPublish(String exchange, String routingKey, boolean mandatory, AMQP.BasicProperties props, byte[] body) throws IOException {
    // With mandatory true, unroutable messages come back through the return listeners.
    delegate.basicPublish(exchange, routingKey, mandatory, props, body);
  }

  @Override
  public void basicPublish(String exchange, String routingKey, boolean mandatory, boolean immediate, AMQP.BasicProperties props, byte[] body) throws IOException {
    // With confirms on, each call advances the next publish sequence number by one.
    delegate.basicPublish(exchange, routingKey, mandatory, immediate, props, body);
  }

  @Override
  public void basicQos(int prefetchCount) throws IOException {
    // Count-only form with global false, so under RabbitMQ's reading of the flag the limit applies
    // to each consumer on the channel.
    delegate.basicQos(prefetchCount);
  }

  @Override
  public void basicQos(int prefetchCount, boolean global) throws IOException {
    // With global true, the count is shared across all consumers on the channel under RabbitMQ's
    // reading of the flag.
    delegate.basicQos(prefetchCount, global);
  }

  @Override
  public void basicQos(int prefetchSize, int prefetchCount, boolean global) throws IOException {
    // A 0 for prefetchSize or prefetchCount means no limit, which matches the defaults of both QoS
    // configuration classes.
    delegate.basicQos(prefetchSize, prefetchCount, global);
  }

  @Override
  public AMQP.Basic.RecoverOk basicRecover() throws IOException {
    // Asks the broker to redeliver every unacked message on the channel, requeueing them.
    return delegate.basicRecover();
  }

  @Override
  public AMQP.Basic.RecoverOk basicRecover(boolean requeue) throws IOException {
    return delegate.basicRecover(requeue);
  }

  @Override
  public void basicReject(long deliveryTag, boolean requeue) throws IOException {
    // Single-message form of basicNack; with requeue true, the message returns to the queue for
    // another delivery.
    delegate.basicReject(deliveryTag, requeue);
  }

  @Override
  public void clearConfirmListeners() {
    // Removes every confirm listener on the shared channel, including ones that other holders
    // added.
    delegate.clearConfirmListeners();
  }

  @Override
  public void clearReturnListeners() {
    // Removes every return listener, including ones added by other holders of the channel.
    delegate.clearReturnListeners();
  }

  @Override
  public void close() throws IOException, TimeoutException {
    // Closes the wrapped channel itself, so anyone sharing it loses it too; a second close throws
    // AlreadyClosedException.
    delegate.close();
  }

  @Override
  public void close(int closeCode, String closeMessage) throws IOException, TimeoutException {
    delegate.close(closeCode, closeMessage);
  }

  @Override
  public AMQP.Confirm.SelectOk confirmSelect() throws IOException {
    // Puts the channel in confirm mode. The broker refuses this on a channel already in tx mode.
    return delegate.confirmSelect();
  }

  @Override
  public long consumerCount(String queue) throws IOException {
    // Runs a passive lookup of the queue's current consumer count; a missing queue makes the
    // broker close the channel.
    return delegate.consumerCount(queue);
  }

  @Override
  public AMQP.Exchange.BindOk exchangeBind(String destination, String source, String routingKey) throws IOException {
    // Binds two exchanges, so messages routed to source with a matching key flow on to
    // destination.
    return delegate.exchangeBind(destination, source, routingKey);
  }

  @Override
  public AMQP.Exchange.BindOk exchangeBind(String destination, String source, String routingKey, Map<String, Object> arguments) throws IOException {
    return delegate.exchangeBind(destination, source, routingKey, arguments);
  }

  @Override
  public void exchangeBindNoWait(String destination, String source, String routingKey, Map<String, Object> arguments) throws IOException {
    // The NoWait forms do not wait for the broker's ok, so a failure surfaces later as a channel
    // close.
    delegate.exchangeBindNoWait(destination, source, routingKey, arguments);
  }

  @Override
  public AMQP.Exchange.DeclareOk exchangeDeclare(String exchange, BuiltinExchangeType type) throws IOException {
    // Declares or checks an exchange; redeclaring it with settings that differ from the existing
    // ones closes the channel.
    return delegate.exchangeDeclare(exchange, type);
  }

  @Override
  public AMQP.Exchange.DeclareOk exchangeDeclare(String exchange, String type) throws IOException {
    return delegate.exchangeDeclare(exchange, type);
  }

  @Override
  public AMQP.Exchange.DeclareOk exchangeDeclare(String exchange, BuiltinExchangeType type, boolean durable) throws IOException {
    return delegate.exchangeDeclare(exchange, type, durable);
  }

  @Override
  public AMQP.Exchange.DeclareOk exchangeDeclare(String exchange, String type, boolean durable) throws IOException {
    return delegate.exchangeDeclare(exchange, type, durable);
  }

  @Override
  public AMQP.Exchange.DeclareOk exchangeDeclare(String exchange, BuiltinExchangeType type, boolean durable, boolean autoDelete, Map<String, Object> arguments) throws IOException {
    return delegate.exchangeDeclare(exchange, type, durable, autoDelete, arguments);
  }

  @Override
  public AMQP.Exchange.DeclareOk exchangeDeclare(String exchange, String type, boolean durable, boolean autoDelete, Map<String, Object> arguments) throws IOException {
    return delegate.exchangeDeclare(exchange, type, durable, autoDelete, arguments);
  }

  @Override
  public AMQP.Exchange.DeclareOk exchangeDeclare(String exchange, BuiltinExchangeType type, boolean durable, boolean autoDelete, boolean internal, Map<String, Object> arguments) throws IOException {
    // With internal true, the exchange receives only from other exchanges, never from direct
    // publishes.
    return delegate.exchangeDeclare(exchange, type, durable, autoDelete, internal, arguments);
  }

  @Override
  public AMQP.Exchange.DeclareOk exchangeDeclare(String exchange, String type, boolean durable, boolean autoDelete, boolean internal, Map<String, Object> arguments) throws IOException {
    return delegate.exchangeDeclare(exchange, type, durable, autoDelete, internal, arguments);
  }

  @Override
  public void exchangeDeclareNoWait(String exchange, BuiltinExchangeType type, boolean durable, boolean autoDelete, boolean internal, Map<String, Object> arguments) throws IOException {
    delegate.exchangeDeclareNoWait(exchange, type, durable, autoDelete, internal, arguments);
  }

  @Override
  public void exchangeDeclareNoWait(String exchange, String type, boolean durable, boolean autoDelete, boolean internal, Map<String, Object> arguments) throws IOException {
    delegate.exchangeDeclareNoWait(exchange, type, durable, autoDelete, internal, arguments);
  }

  @Override
  public AMQP.Exchange.DeclareOk exchangeDeclarePassive(String name) throws IOException {
    // Passive: only checks that the exchange exists and never creates it. A missing exchange makes
    // the broker close the channel.
    return delegate.exchangeDeclarePassive(name);
  }

  @Override
  public AMQP.Exchange.DeleteOk exchangeDelete(String exchange) throws IOException {
    return delegate.exchangeDelete(exchange);
  }

  @Override
  public AMQP.Exchange.DeleteOk exchangeDelete(String exchange, boolean ifUnused) throws IOException {
    // With ifUnused true, the broker refuses to delete an exchange that still has bindings.
    return delegate.exchangeDelete(exchange, ifUnused);
  }

  @Override
  public void exchangeDeleteNoWait(String exchange, boolean ifUnused) throws IOException {
    delegate.exchangeDeleteNoWait(exchange, ifUnused);
  }

  @Override
  public AMQP.Exchange.UnbindOk exchangeUnbind(String destination, String source, String routingKey) throws IOException {
    // Removes an exchange-to-exchange binding; the key and arguments must match those used at bind
    // time.
    return delegate.exchangeUnbind(destination, source, routingKey);
  }

  @Override
  public AMQP.Exchange.UnbindOk exchangeUnbind(String destination, String source, String routingKey, Map<String, Object> arguments) throws IOException {
    return delegate.exchangeUnbind(destination, source, routingKey, arguments);
  }

  @Override
  public void exchangeUnbindNoWait(String destination, String source, String routingKey, Map<String, Object> arguments) throws IOException {
    delegate.exchangeUnbindNoWait(destination, source, routingKey, arguments);
  }

  @Override
  public int getChannelNumber() {
    return delegate.getChannelNumber();
  }

  @Override
  public ShutdownSignalException getCloseReason() {
    // Null while the channel is open; after it closes, the signal that closed it.
    return delegate.getCloseReason();
  }

  @Override
  public Connection getConnection() {
    // The connection of the wrapped channel, shared with every other channel opened on it.
    return delegate.getConnection();
  }

  @Override
  public Consumer getDefaultConsumer() {
    // This consumer receives deliveries whose consumer tag matches no registered consumer.
    return delegate.getDefaultConsumer();
  }

  @Override
  public long getNextPublishSeqNo() {
    // With confirms on, the sequence number the next publish will carry; 0 when the channel is not
    // in confirm mode.
    return delegate.getNextPublishSeqNo();
  }

  @Override
  public boolean isOpen() {
    // Reflects the delegate's state, which can turn false at any time after a broker or connection
    // error.
    return delegate.isOpen();
  }

  @Override
  public long messageCount(String queue) throws IOException {
    // Counts only ready messages, leaving out those delivered but not yet acked.
    return delegate.messageCount(queue);
  }

  @Override
  public void notifyListeners() {
    delegate.notifyListeners();
  }

  @Override
  public AMQP.Queue.BindOk queueBind(String queue, String exchange, String routingKey) throws IOException {
    // Binds a queue to an exchange so that messages matching the routing key reach it.
    return delegate.queueBind(queue, exchange, routingKey);
  }

  @Override
  public AMQP.Queue.BindOk queueBind(String queue, String exchange, String routingKey, Map<String, Object> arguments) throws IOException {
    return delegate.queueBind(queue, exchange, routingKey, arguments);
  }

  @Override
  public void queueBindNoWait(String queue, String exchange, String routingKey, Map<String, Object> arguments) throws IOException {
    delegate.queueBindNoWait(queue, exchange, routingKey, arguments);
  }

  @Override
  public AMQP.Queue.DeclareOk queueDeclare() throws IOException {
    // Declares a server-named, exclusive, auto-delete, non-durable queue; the generated name is in
    // the DeclareOk.
    return delegate.queueDeclare();
  }

  @Override
  public AMQP.Queue.DeclareOk queueDeclare(String queue, boolean durable, boolean exclusive, boolean autoDelete, Map<String, Object> arguments) throws IOException {
    // An exclusive queue belongs to this connection and is deleted when the connection closes.
    return delegate.queueDeclare(queue, durable, exclusive, autoDelete, arguments);
  }

  @Override
  public void queueDeclareNoWait(String queue, boolean durable, boolean exclusive, boolean autoDelete, Map<String, Object> arguments) throws IOException {
    delegate.queueDeclareNoWait(queue, durable, exclusive, autoDelete, arguments);
  }

  @Override
  public AMQP.Queue.DeclareOk queueDeclarePassive(String queue) throws IOException {
    // Checks that the queue exists without creating it; a missing queue makes the broker close the
    // channel.
    return delegate.queueDeclarePassive(queue);
  }

  @Override
  public AMQP.Queue.DeleteOk queueDelete(String queue) throws IOException {
    return delegate.queueDelete(queue);
  }

  @Override
  public AMQP.Queue.DeleteOk queueDelete(String queue, boolean ifUnused, boolean ifEmpty) throws IOException {
    // With ifUnused and ifEmpty, the broker refuses deletion while the queue has consumers or
    // messages.
    return delegate.queueDelete(queue, ifUnused, ifEmpty);
  }

  @Override
  public void queueDeleteNoWait(String queue, boolean ifUnused, boolean ifEmpty) throws IOException {
    delegate.queueDeleteNoWait(queue, ifUnused, ifEmpty);
  }

  @Override
  public AMQP.Queue.PurgeOk queuePurge(String queue) throws IOException {
    // Removes ready messages only; unacked ones stay and can come back on requeue.
    return delegate.queuePurge(queue);
  }

  @Override
  public AMQP.Queue.UnbindOk queueUnbind(String queue, String exchange, String routingKey) throws IOException {
    // Removes a queue binding; the key and arguments must match those used at bind time.
    return delegate.queueUnbind(queue, exchange, routingKey);
  }

  @Override
  public AMQP.Queue.UnbindOk queueUnbind(String queue, String exchange, String routingKey, Map<String, Object> arguments) throws IOException {
    return delegate.queueUnbind(queue, exchange, routingKey, arguments);
  }

  @Override
  public boolean removeConfirmListener(ConfirmListener listener) {
    // Returns false when the listener was not registered.
    return delegate.removeConfirmListener(listener);
  }

  @Override
  public boolean removeReturnListener(ReturnListener listener) {
    return delegate.removeReturnListener(listener);
  }

  @Override
  public void removeShutdownListener(ShutdownListener listener) {
    delegate.removeShutdownListener(listener);
  }

  @Override
  public Command rpc(Method method) throws IOException {
    // Sends a raw method and blocks until the broker replies.
    return delegate.rpc(method);
  }

  @Override
  public void setDefaultConsumer(Consumer consumer) {
    // Replaces the fallback consumer on the shared channel.
    delegate.setDefaultConsumer(consumer);
  }

  @Override
  public AMQP.Tx.CommitOk txCommit() throws IOException {
    // Commits the publishes and acks made since the last commit or rollback; only valid after
    // txSelect.
    return delegate.txCommit();
  }

  @Override
  public AMQP.Tx.RollbackOk txRollback() throws IOException {
    // Discards the publishes and acks of the current transaction.
    return delegate.txRollback();
  }

  @Override
  public AMQP.Tx.SelectOk txSelect() throws IOException {
    // Puts the broker channel in tx mode; this does not change isInTransaction.
    return delegate.txSelect();
  }

  @Override
  public boolean waitForConfirms() throws InterruptedException {
    // Blocks until every publish since the last call is acked or nacked, and returns false if any
    // was nacked. Throws IllegalStateException when the channel is not in confirm mode.
    return delegate.waitForConfirms();
  }

  @Override
  public boolean waitForConfirms(long timeout) throws InterruptedException, TimeoutException {
    // Same as the untimed form, but throws TimeoutException once timeout milliseconds pass.
    return delegate.waitForConfirms(timeout);
  }

  @Override
  public void waitForConfirmsOrDie() throws IOException, InterruptedException {
    // Like waitForConfirms, but closes the channel and throws IOException when any message was
    // nacked.
    delegate.waitForConfirmsOrDie();
  }

  @Override
  public void waitForConfirmsOrDie(long timeout) throws IOException, InterruptedException, TimeoutException {
    // Timed form; on timeout it also closes the channel before throwing TimeoutException.
    delegate.waitForConfirmsOrDie(timeout);
  }
}
