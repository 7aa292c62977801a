package org.mule.extension.salesforce.internal.service.streaming;

import java.io.Serializable;
import java.util.Set;

import org.cometd.bayeux.client.ClientSessionChannel;
import org.cometd.client.BayeuxClient;
import org.mule.extension.salesforce.internal.service.streaming.subscription.SubscriptionImpl;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;

/**
 *
 * Simple proxy to enable CometD LongPolling client. The only states are
 * started and stopped.
 *
 *
 */
public interface StreamingClient {
    /**
     * Starts the BayeuxClient if it is not already started.
     *
     * @param callback the source callback handed to the registered listener suppliers
     * @throws ConnectionException if the session can not be established or has expired
     */
    void start(SourceCallback<Object, Serializable> callback) throws ConnectionException;

    /**
     * Stops the backing BayeuxClient and the HTTP client.
     */
    void stop();

    /**
     * Subscribes a listener to receive messages.
     * Subscribes to a topic using an event listener.
     *
     * @param replayId the id that the streaming client will start to read
     * @param listener listens for bayeux session events
     */
    void subscribe(long replayId, ClientSessionChannel.MessageListener listener);

    /**
     * Reconnect the BayeuxClient on a scheduler thread
     *
     * @param reauthenticate whether the session is validated again before obtaining the bearer token
     * @param callback notified when a ConnectionException occurs while reconnecting
     */
    void startAsyncReconnectHandler(final boolean reauthenticate, SourceCallback<Object, Serializable> callback);

    void setForceResubscribe(boolean forceResubscribe);

    boolean isForceResubscribe();

    /**
     * While true, the implementation's subscribe skips its duplicate-topic check, so a topic that
     * is already subscribed can be subscribed again.
     */
    void setResubscribeBecauseOfInvalidReplayId(boolean inited);

    /**
     * The implementation returns its live set, not a copy.
     */
    Set<SubscriptionImpl> getSubscriptions();

    /**
     * Null before start and after stop. The implementation replaces it with a new client on every
     * reconnect.
     */
    BayeuxClient getClient();

    /**
     * The same instance is applied before every asynchronous reconnect, so its waits carry over
     * from one reconnect to the next.
     */
    BackOff getReconnectBackOff();
}
