/*
 * Collects the settings for a streaming client through chained with* calls, each storing one value
 * and returning the builder; build() then hands them all to a new StreamingClientImpl. The
 * HttpClient is created once, when the builder is constructed. Every client built from the same
 * builder therefore shares that HttpClient and the same listener-supplier set, which is passed by
 * reference rather than copied.
 */
package org.mule.extension.salesforce.internal.service.streaming;

import java.io.Serializable;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.BiFunction;

import org.cometd.bayeux.client.ClientSessionChannel;
import org.eclipse.jetty.client.HttpClient;
import org.mule.extension.salesforce.internal.source.SubscribeParams;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.util.Pair;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;

/**
 *
 * Simple builder for a {@link StreamingClient}.
 * <p/>
 * The builder will create its own {@link org.eclipse.jetty.client.HttpClient} from the {@link HttpClientFactory},
 * but it must be started by the concrete {@link StreamingClient} on {@link StreamingClient#start(SourceCallback)}.
 *
 *
 */
public class StreamingClientBuilder {
    /**
     * Built here but not started; StreamingClientImpl starts it in start() and stops it in stop().
     */
    private final HttpClient httpClient;

    private BayeuxParameters bayeuxParameters;
    private SessionControl sessionControl;
    private SchedulerService schedulerService;
    private SubscribeParams subscribeParams;

    /**
     * Each pair holds a channel name and a function that turns the source callback and the
     * streaming client into a listener; the functions only run inside start(), once the running
     * flag has been switched on.
     */
    private final Set<Pair<String, BiFunction<SourceCallback<Object, Serializable>, StreamingClient, ClientSessionChannel.MessageListener>>> listenerInfoSuppliers =
            new CopyOnWriteArraySet<>();

    public StreamingClientBuilder(HttpClientFactory httpClientFactory) {
        this.httpClient = httpClientFactory.build();
    }

    public StreamingClientBuilder withBayeuxParameters(BayeuxParameters bayeuxParameters) {
        this.bayeuxParameters = bayeuxParameters;
        return this;
    }

    public StreamingClientBuilder withSessionControl(SessionControl sessionControl) {
        this.sessionControl = sessionControl;

        return this;
    }

    public StreamingClientBuilder withSchedulerService(SchedulerService schedulerService) {
        this.schedulerService = schedulerService;
        return this;
    }

    /**
     * A listener added after build() still reaches built clients that have not started yet,
     * because they hold this same set.
     */
    public StreamingClientBuilder withListener(String channel, BiFunction<SourceCallback<Object, Serializable>,
            StreamingClient, ClientSessionChannel.MessageListener> listenerSupplier) {
        this.listenerInfoSuppliers.add(new Pair<>(channel, listenerSupplier));
        return this;
    }

    public StreamingClientBuilder withSubscribeParams(SubscribeParams subscribeParams) {
        this.subscribeParams = subscribeParams;

        return this;
    }

    /**
     * Fields never set are passed as null; the client skips its per-topic client registry when
     * subscribeParams is null.
     */
    public StreamingClient build() {
        return new StreamingClientImpl(httpClient, bayeuxParameters, sessionControl,
                schedulerService, subscribeParams, listenerInfoSuppliers);
    }
}
