/*
 * Declares the start, stop and restart lifecycle for a manager of channel receivers.
 */
package com.calralia.extensions.amqp.internal.listener;

import org.mule.runtime.api.connection.ConnectionException;

public interface ChannelReceiverManager
{

    void start() throws ConnectionException;

    void stop();

    void restart() throws ConnectionException;
}
