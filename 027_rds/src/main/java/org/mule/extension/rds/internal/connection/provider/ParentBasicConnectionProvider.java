package org.mule.extension.rds.internal.connection.provider;

import com.amazonaws.services.rds.AmazonRDS;
import com.amazonaws.services.rds.AmazonRDSAsync;
import com.amazonaws.services.rds.AmazonRDSAsyncClientBuilder;
import com.amazonaws.services.rds.AmazonRDSClientBuilder;

import java.util.function.BiFunction;

import org.mule.extension.aws.commons.internal.connection.AWSConnection;

/**
 * Basic connection provider
 *
 * @param <CONNECTION> the type of connection to be provided by the connection provider
 */
public abstract class ParentBasicConnectionProvider<CONNECTION extends AWSConnection<AmazonRDS, AmazonRDSAsync>>
        extends org.mule.extension.aws.commons.internal.connection.provider.BasicConnectionProvider<AmazonRDS, AmazonRDSAsync, AmazonRDSClientBuilder, AmazonRDSAsyncClientBuilder, CONNECTION> {

    /**
     * Creates a new instance of this basic connection provider, using the provided function as the connection constructor.
     *
     * @param connectionConstructor the function the connection provider can use to create new connection instances
     */
    public ParentBasicConnectionProvider(final BiFunction<AmazonRDS, AmazonRDSAsync, CONNECTION> connectionConstructor) {
        // Each provider instance creates its own standard sync and async builders. The constructor
        // function later receives the two clients they build, in that order.
        super(connectionConstructor, AmazonRDSClientBuilder.standard(), AmazonRDSAsyncClientBuilder.standard());
    }
}
