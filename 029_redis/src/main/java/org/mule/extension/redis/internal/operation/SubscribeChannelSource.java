/*
 * Turns Redis channel messages into Mule source events. On start it builds a client adapter from
 * the injected connection, gets a messaging service for that adapter, and subscribes to the
 * configured channels with two callbacks. Each received message becomes a Result whose output is
 * the payload and whose attributes carry the channel name. Each reported runtime error is mapped
 * to a ModuleException and passed to the runtime. onStop uses the stop callback and adapter that
 * onStart stored, so it relies on onStart having completed.
 */
package org.mule.extension.redis.internal.operation;

import java.util.List;
import java.util.function.Consumer;

import org.mule.extension.redis.api.error.RedisErrorType;
import org.mule.extension.redis.api.source.SubscribeChannelAttribtues;
import org.mule.extension.redis.internal.connection.RedisConnection;
import org.mule.extension.redis.internal.service.MessagingAPIService;
import org.mule.extension.redis.internal.service.RedisClientAdapter;
import org.mule.extension.redis.internal.service.StopCallback;
import org.mule.extension.redis.internal.service.dto.MessageDTO;
import org.mule.extension.redis.internal.service.exception.RedisConnectionException;
import org.mule.extension.redis.internal.service.exception.UnableToUnsubscribeException;
import org.mule.extension.redis.internal.service.factory.RedisClientAdapterFactory;
import org.mule.extension.redis.internal.service.factory.ServiceFactory;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Streaming;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.source.EmitsResponse;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.source.Source;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;

import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisException;

@Alias("subscribe")
@EmitsResponse
@Streaming
public class SubscribeChannelSource extends Source<String, SubscribeChannelAttribtues> {
	/**
	 * Names of the channels handed to the subscription in onStart.
	 */
	@Parameter
	private List<String> channels;
	@Connection
	private RedisConnection connection;
	/**
	 * Both factories are created in the constructor, so each source instance has its own pair.
	 */
	private ServiceFactory serviceFactory;
	private RedisClientAdapterFactory clientAdapterFactory;
	/**
	 * Set by onStart and used by onStop to end the subscription before the adapter is closed.
	 */
	private StopCallback stopCallback;
	private RedisClientAdapter redisClientAdapter;
	
	public SubscribeChannelSource() {
		this.serviceFactory = new ServiceFactory(); 
		this.clientAdapterFactory = new RedisClientAdapterFactory();
	}
	
	@Override
	public void onStart(SourceCallback<String, SubscribeChannelAttribtues> sourceCallback) throws MuleException {
		// The adapter is kept in a field so that onStop can close the same instance.
		redisClientAdapter = clientAdapterFactory.getRedisClientAdapter(connection);
		MessagingAPIService<MessageDTO> messaginService = serviceFactory.getMessagingAPIService(redisClientAdapter);
		stopCallback =
				messaginService.subscribeToChannel(
						this.messageConsumer(sourceCallback),
						this.messageErrorHandler(sourceCallback), channels);
	}
	
	/**
	 * Builds a fresh attributes object for every message, so no channel value carries over from
	 * one message to the next.
	 */
	private Consumer<MessageDTO> messageConsumer(SourceCallback<String, SubscribeChannelAttribtues> sourceCallback){
		return messageDTO -> {
			SubscribeChannelAttribtues subscribeChannelAttribtues = new SubscribeChannelAttribtues();
			subscribeChannelAttribtues.setChannel(messageDTO.getChannel());
			// For example, a message "hi" on channel "news" is emitted with output "hi" and
			// attribute channel "news".
			sourceCallback.handle(Result.builder().output(messageDTO.getPayload())
					.attributes(subscribeChannelAttribtues).build());
		};
	}
	
	private Consumer<RuntimeException> messageErrorHandler(SourceCallback<String, SubscribeChannelAttribtues> sourceCallback){
		return exception -> {
			sourceCallback.onSourceException(this.convertToModuleException(exception));
		};
	}

	/**
	 * RedisConnectionException maps to CONNECTIVITY and UnableToUnsubscribeException to
	 * UNABLE_TO_UNSUBSCRIBE. Any other exception maps to UNKNOWN, with the original kept as the
	 * cause.
	 */
	private ModuleException convertToModuleException(RuntimeException exception) {
		if (exception instanceof RedisConnectionException) {
			return new ModuleException("Something nasty has heppened with the connection to server.", RedisErrorType.CONNECTIVITY, exception);
		}else if (exception instanceof UnableToUnsubscribeException) {
				return new ModuleException("Unable to unsubscribe from channels.", RedisErrorType.UNABLE_TO_UNSUBSCRIBE, exception);
		}
		return new ModuleException("Unknown error. Please try again and if the problem persists then contact support team.", RedisErrorType.UNKNOWN, exception);

	}

	@Override
	public void onStop() {
		// The finally block closes the adapter even when stopping the subscription throws.
		try {
			stopCallback.stop();
		} finally {
			closeClientAdapter();
		}
	}


	/**
	 * Jedis close failures become ModuleExceptions tagged UNKNOWN. The connection-specific subtype
	 * is caught first because it extends JedisException.
	 */
	private void closeClientAdapter() {
		try {
			redisClientAdapter.close();
		} catch (JedisConnectionException e){
			throw new ModuleException("Unable to close connection." , RedisErrorType.UNKNOWN, e);
		} catch (JedisException e){
			throw new ModuleException("Unknown error while trying to close connection." , RedisErrorType.UNKNOWN, e);
		}
		
	}
	
}
