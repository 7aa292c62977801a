package com.calralia.extensions.amqp.internal.connection;

import com.calralia.extensions.amqp.internal.common.AmqpCommons;
import com.calralia.extensions.amqp.internal.connection.channel.TransactionStatus;
import com.rabbitmq.client.BlockedListener;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ShutdownListener;

import java.io.IOException;
import java.util.Optional;

import org.mule.runtime.api.tx.TransactionException;
import org.mule.runtime.api.util.Preconditions;
import org.mule.runtime.extension.api.connectivity.TransactionalConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extension of {@link AmqpConnection} that implements a {@link TransactionalConnection}
 */
public class AmqpTransactionalConnection extends AmqpConnection implements TransactionalConnection {

  private static final Logger LOGGER = LoggerFactory.getLogger(AmqpTransactionalConnection.class);

  private static final String COMMIT = "Commit";
  private static final String ROLLBACK = "Rollback";

  private boolean blockedByBroker = false;

  /**
   * Create a new instance of {@link AmqpTransactionalConnection}.
   *
   * @param connection the underlying RabbitMQ connection
   */
  public AmqpTransactionalConnection(Connection connection) {
    super(connection);

    // Registered once for the life of the connection, so the flag follows every blocked or
    // unblocked notice from the broker.
    connection.addBlockedListener(new BlockedListener() {

      @Override
      public void handleUnblocked() throws IOException {
        blockedByBroker = false;
      }

      @Override
      public void handleBlocked(String reason) throws IOException {
        blockedByBroker = true;
      }
    });
  }

  /**
   * Initializes the transaction state piggybacking on the {@link Channel}
   */
  @Override
  public void begin() throws TransactionException {
    // Only the thread's status is changed here; the channel must be bound separately with
    // bindToTransaction before commit or rollback can find it.
    getAmqpChannelManager().changeTransactionStatus(TransactionStatus.STARTED);
  }

  /**
   * Commits the current transaction
   *
   * @throws TransactionException when a rabbit exception occurs
   */
  @Override
  public void commit() throws TransactionException {
    try {
      // With unbind set to true, the channel is closed and the thread's transaction state is
      // cleared whether txCommit succeeds or throws.
      executeTransactionAction(COMMIT, Channel::txCommit, true);
    } catch (IOException e) {
      throw new TransactionException(e);
    }
  }

  /**
   * Rollbacks the current transaction
   *
   * @throws TransactionException when a rabbit exception occurs
   */
  @Override
  public void rollback() throws TransactionException {
    try {
      // With unbind set to true, the channel is closed and the thread's transaction state is
      // cleared whether txRollback succeeds or throws.
      executeTransactionAction(ROLLBACK, Channel::txRollback, true);
    } catch (IOException e) {
      throw new TransactionException(e);
    }
  }

  /**
   * Runs the action on the calling thread's transacted channel. Only IOException is wrapped by the
   * callers; any unchecked failure passes through them as is.
   */
  private void executeTransactionAction(String action, ChannelAction transactionalAction, boolean unbind) throws IOException {
    Optional<Channel> transactedChannel = getAmqpChannelManager().getTransactedChannel();
    // Fails when no channel was bound on this thread, before any broker call is made.
    Preconditions.checkState(transactedChannel.isPresent(),
                             "Unable to " + action + " transaction, the TX Channel doesn't exist.");

    Channel channel = transactedChannel.get();
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("AMQP Transaction " + action + " over Channel [" + channel + "]");
    }

    try {
      transactionalAction.execute(channel);
    } finally {
      // Runs in finally, so cleanup happens even when the broker action fails. After unbindChannel
      // the thread has no transaction information left, and getTransactionStatus reports NONE.
      if (unbind) {
        AmqpCommons.closeQuietly(channel);
        getAmqpChannelManager().changeTransactionStatus(TransactionStatus.NONE);
        getAmqpChannelManager().unbindChannel();
      }
    }
  }

  /**
   * Adds the provided {@link BlockedListener} to the underlying {@link Connection}
   *
   * @param muleBlockedListener the blocked listener
   */
  public void addBlockedListener(BlockedListener muleBlockedListener) {
    connection.addBlockedListener(muleBlockedListener);
  }

  /**
   * @return if the connection is blocked by the broker
   */
  public boolean isBlockedByBroker() {
    return blockedByBroker;
  }

  /**
   * The listener is attached to the underlying connection, not to any channel.
   */
  public void addShutdownListener(ShutdownListener shutdownListener) {
    connection.addShutdownListener(shutdownListener);
  }

  @FunctionalInterface
  private interface ChannelAction {

    void execute(Channel channel) throws IOException;
  }

}
