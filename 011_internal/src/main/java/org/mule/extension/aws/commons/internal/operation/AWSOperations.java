/*
 * Sets up the shared execution pipeline for AWS connector operations. Its handlers rethrow AWS SDK
 * exceptions unchanged, except when the cause shows the connection itself has failed: an unknown
 * host, a socket error or a shut-down connection pool. Those are rethrown as Mule connectivity
 * errors.
 */
package org.mule.extension.aws.commons.internal.operation;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.SdkClientException;

import java.net.SocketException;
import java.net.UnknownHostException;

import org.mule.connectors.atlantic.commons.builder.execution.ExecutionBuilder;
import org.mule.connectors.atlantic.commons.builder.lambda.function.BiFunction;
import org.mule.connectors.commons.template.operation.ConnectorOperations;
import org.mule.connectors.commons.template.service.ConnectorService;
import org.mule.extension.aws.commons.internal.config.AWSConfig;
import org.mule.extension.aws.commons.internal.connection.AWSConnection;
import org.mule.runtime.extension.api.error.MuleErrors;
import org.mule.runtime.extension.api.exception.ModuleException;

public class AWSOperations<CONFIG extends AWSConfig, CONNECTION extends AWSConnection<?, ?>, SERVICE extends ConnectorService>
        extends ConnectorOperations<CONFIG, CONNECTION, SERVICE> {

    /**
     * Hands the factory that turns a config and connection into a SERVICE to the parent class.
     */
    public AWSOperations(BiFunction<CONFIG, CONNECTION, SERVICE> serviceConstructor) {
        super(serviceConstructor);
    }

    @Override
    protected ExecutionBuilder<SERVICE> newExecutionBuilder(CONFIG config, CONNECTION connection) {
        return super.newExecutionBuilder(config, connection)
                .withExceptionHandler(AmazonServiceException.class, exception -> {
                    throw exception;
                })
                .withExceptionHandler(AmazonClientException.class, exception -> {
                    throw exception;
                })
                .withExceptionHandler(SdkClientException.class, exception -> {
                    // Only the direct cause is checked, so a host lookup failure or socket error
                    // wrapped one level deeper is rethrown as is.
                    if (exception.getCause() instanceof UnknownHostException ||
                            exception.getCause() instanceof SocketException) {
                        throw wrapConnectivityException(exception.getCause());
                    } else {
                        throw exception;
                    }
                })
                .withExceptionHandler(IllegalStateException.class, exception -> {
                    // Matches the cause's exact message text, so a null cause or any other message
                    // falls through to a plain rethrow.
                    if (exception.getCause() != null
                            && "Connection pool shut down".equals(exception.getCause().getMessage())) {
                        throw wrapConnectivityException(exception.getCause());
                    } else {
                        throw exception;
                    }
                });
    }

    /**
     * The original cause is kept as the chained exception under the MuleErrors.CONNECTIVITY error
     * type.
     */
    private ModuleException wrapConnectivityException(Throwable cause) {
        return new ModuleException(MuleErrors.CONNECTIVITY, cause);
    }
}
