/*
 * Keeps one entry per channel number for the listener's consumers and lets them be suspended,
 * released or resumed automatically. The constructor creates a single-task scheduler and at once
 * starts a monitor. Ten seconds after each run finishes, the monitor calls consume again on every
 * entry marked cancelled. suspendConsumers cancels consumption and sets that mark, so the monitor
 * later resumes those consumers. releaseConsumers and shutdown stop the monitor, cancel and close
 * each channel, and empty the map. Every access to the map, including the monitor's, synchronizes
 * on the map itself.
 */
package com.calralia.extensions.amqp.internal.listener;

import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.util.UUID;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for managing all the consumers defined in the
 * listener. It also runs a scheduled monitor task that restarts consumers
 * that were cancelled.
 */
public class ConsumerManager
{

    /**
     * Delay in milliseconds between the end of one monitor run and the start of the next, that is
     * 10 seconds.
     */
    private static final int MONITOR_INTERVAL = 10000;
    private static final Logger LOGGER = LoggerFactory.getLogger(ConsumerManager.class);

    /**
     * Keyed by channel number. It is shared with the monitor and also serves as the lock for every
     * read and write.
     */
    private Map<Integer, ConsumerNode> consumers;
    private Scheduler scheduler;
    private ScheduledFuture<?> scheduledTask;

    public ConsumerManager(MuleContext muleContext)
    {
        consumers = new HashMap<>();
        // A custom scheduler limited to one concurrent task, so monitor runs never overlap; its
        // name is a random UUID followed by "-Monitor".
        scheduler = muleContext.getSchedulerService().customScheduler(
            muleContext.getSchedulerBaseConfig().withName(UUID.getUUID() + "-Monitor").withMaxConcurrentTasks(1));
        // With an initial delay of 0, the first check runs right away.
        scheduledTask = scheduler.scheduleWithFixedDelay(new ConsumerRecoveryMonitor(consumers), 0, MONITOR_INTERVAL, TimeUnit.MILLISECONDS);
    }

    /**
     * Registers a consumer under its channel's number. A later call for the same number only swaps
     * in the new consumer: the existing node keeps its original channel, tag and cancelled flag.
     */
    public void addConsumer(Channel channel, String consumerTag, MessageReceiverConsumer messageReceiverConsumer)
    {
        synchronized (consumers)
        {
            ConsumerNode consumerNode = consumers.get(channel.getChannelNumber());
            if (consumerNode == null)
            {
                consumerNode = new ConsumerNode(messageReceiverConsumer, channel, consumerTag);
                consumers.put(channel.getChannelNumber(), consumerNode);
            }
            else
            {
                consumerNode.setMessageReceiverConsumer(messageReceiverConsumer);
            }
        }
    }

    /**
     * Tracks one channel's consumer and whether it was cancelled. The flag is read and written
     * under the map lock by the manager and the monitor.
     */
    private class ConsumerNode
    {

        private MessageReceiverConsumer messageReceiverConsumer;
        private Channel channel;
        private String consumerTag;
        private boolean cancelled;

        public ConsumerNode(MessageReceiverConsumer messageReceiverConsumer, Channel channel, String consumerTag)
        {
            this.messageReceiverConsumer = messageReceiverConsumer;
            this.channel = channel;
            this.consumerTag = consumerTag;
        }

        public Channel getChannel()
        {
            return channel;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        public String getConsumerTag()
        {
            return consumerTag;
        }

        public void consume() throws IOException
        {
            messageReceiverConsumer.consume(channel);
        }

        /**
         * The flag is set only after cancel returns. A failed cancel therefore leaves the node
         * unmarked, and the monitor will not try to resume it.
         */
        public void cancelConsumer() throws IOException
        {
            messageReceiverConsumer.cancel(channel);
            cancelled = true;
        }

        public void setMessageReceiverConsumer(MessageReceiverConsumer messageReceiverConsumer)
        {
            this.messageReceiverConsumer = messageReceiverConsumer;
        }

        /**
         * Two nodes are equal when they belong to the same manager and hold equal channels; the
         * consumer, tag and flag are ignored.
         */
        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            ConsumerNode other = (ConsumerNode) obj;
            if (!getOuterType().equals(other.getOuterType()))
                return false;
            if (channel == null)
            {
                if (other.channel != null)
                    return false;
            }
            else if (!channel.equals(other.channel))
                return false;
            return true;
        }

        private ConsumerManager getOuterType()
        {
            return ConsumerManager.this;
        }

        public void setCancelled(boolean cancelled)
        {
            this.cancelled = cancelled;
        }

        public void release()
        {
            messageReceiverConsumer.release();
        }

    }

    /**
     * For each node, it releases the consumer, cancels consumption, closes the channel and stops
     * the monitor scheduler. The map is cleared in finally, so it ends empty even if a step
     * throws. With an empty map nothing is stopped here; shutdown stops the scheduler itself
     * before calling this.
     */
    public void releaseConsumers()
    {
        synchronized (consumers)
        {
            try
            {
                consumers.values().forEach(consumer -> {
                    consumer.release();
                    cancelConsumerQuietly(consumer);
                    closeQuietly(consumer.getChannel());
                    stopScheduler();
                });
            }
            finally
            {
                consumers.clear();
            }
        }
    }

    /**
     * The failure is logged, so the channel close and the remaining nodes still run.
     */
    private void cancelConsumerQuietly(ConsumerNode consumer)
    {
        try
        {
            consumer.cancelConsumer();
        }
        catch (IOException e)
        {
            LOGGER.warn("Amqp consumer failed to be cancelled property: ", e);
        }

    }

    /**
     * Cancels the pending monitor task with interruption and stops its scheduler.
     */
    private void stopScheduler()
    {
        if (scheduledTask != null)
        {
            scheduledTask.cancel(true);
        }
        if (scheduler != null)
        {
            scheduler.stop();
        }
    }

    /**
     * Public and static, so it can be used without a manager instance. Any exception, not only
     * IOException, is logged and swallowed.
     */
    public static void closeQuietly(Channel channel)
    {
        if (channel != null)
        {
            try
            {
                channel.close();
            }
            catch (Exception e)
            {
                LOGGER.warn("Failed to close amqp channel: ", e);
            }
        }
    }

    /**
     * Cancels consumption on every node not already cancelled and marks it, which stops deliveries
     * while keeping the channels open. The monitor resumes marked nodes on its next run, so a
     * suspension lasts at most until then. A failed cancel is logged and the loop moves on.
     */
    public void suspendConsumers()
    {
        synchronized (consumers)
        {
            for (ConsumerNode consumer : consumers.values())
            {
                try
                {
                    if (!consumer.isCancelled())
                    {
                        consumer.cancelConsumer();
                    }
                }
                catch (IOException e)
                {
                    LOGGER.warn("Error cancelling consumer with tag " + consumer.getConsumerTag());
                }
            }
        }
    }

    /**
     * Holds the same map instance the manager fills, so it sees nodes added after scheduling.
     */
    private static class ConsumerRecoveryMonitor implements Runnable
    {

        private static final Logger LOGGER = LoggerFactory.getLogger(ConsumerRecoveryMonitor.class);
        private Map<Integer, ConsumerNode> consumers;

        public ConsumerRecoveryMonitor(Map<Integer, ConsumerNode> consumers)
        {
            this.consumers = consumers;
        }

        @Override
        public void run()
        {
            synchronized (consumers)
            {
                for (ConsumerNode consumer : consumers.values())
                {
                    try
                    {
                        // Only cancelled nodes are restarted. The flag is cleared only after
                        // consume succeeds, so a failed attempt is retried on the next run.
                        if (consumer.isCancelled())
                        {
                            consumer.consume();
                            consumer.setCancelled(false);
                        }
                    }
                    catch (Exception e)
                    {
                        LOGGER.info("The scheduled recovery couldn't restart the consumer");
                    }
                }
            }
        }

    }


    /**
     * Stops the monitor before releasing, so no further monitor run is scheduled while the
     * consumers are being released.
     */
    public void shutdown()
    {
        if (scheduledTask != null)
        {
            scheduledTask.cancel(true);
        }
        if (scheduler != null)
        {
            scheduler.stop();
        }
        releaseConsumers();
    }

}
