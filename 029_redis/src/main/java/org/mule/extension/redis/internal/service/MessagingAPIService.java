package org.mule.extension.redis.internal.service;

import java.util.List;
import java.util.function.Consumer;

public interface MessagingAPIService<T> {
	
	/**
	 * Callers keep the returned ChannelSubscription and call stop() to end the subscription.
	 */
	public ChannelSubscription subscribeToChannel(Consumer<T> messageHandler,Consumer<RuntimeException> errorHandler, List<String> channels);
}
