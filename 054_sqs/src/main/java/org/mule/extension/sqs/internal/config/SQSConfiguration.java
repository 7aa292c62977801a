/*
 * Holds the connector-level settings shared by the SQS operations, the message-receiving source
 * and the two connection providers named in the annotations. Operations resolve the queue to
 * address through getUrl. A URL given on the operation wins unless it is null or empty. Otherwise
 * the configured default is used, and if neither is available a MissingQueueUrlException is
 * thrown. waitTime supplies the default poll duration and is 20 when left unset.
 */
package org.mule.extension.sqs.internal.config;

import java.util.function.Predicate;

import org.mule.connectors.commons.template.config.ConnectorConfig;
import org.mule.extension.sqs.internal.connection.provider.AssumeRoleConnectionProvider;
import org.mule.extension.sqs.internal.connection.provider.BasicConnectionProvider;
import org.mule.extension.sqs.internal.error.exception.MissingQueueUrlException;
import org.mule.extension.sqs.internal.operation.SQSOperations;
import org.mule.extension.sqs.internal.source.ReceiveMessagesSource;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.extension.api.annotation.Configuration;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.Sources;
import org.mule.runtime.extension.api.annotation.connectivity.ConnectionProviders;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.sdk.api.annotation.semantics.connectivity.ExcludeFromConnectivitySchema;

/**
 * Client configuration
 */
@Configuration(name = "config")
@DisplayName("Configuration")
@Operations({SQSOperations.class})
@ConnectionProviders({BasicConnectionProvider.class, AssumeRoleConnectionProvider.class})
@Sources(ReceiveMessagesSource.class)
public class SQSConfiguration implements ConnectorConfig {

    // Equals the upper bound of the 0 to 20 second range documented for waitTime, and also its
    // default.
    public static final int MAX_WAIT_TIME = 20;

    /**
     * This value is used when you do not set queue url on the operation level.
     * If you do not specify the queue url here or on the operation level the exception is thrown.
     *
     * A queue URL is constructed in the following format:
     * <code>https://sqs.{REGION}.amazonaws.com/{ACCOUNT_NUMBER}/{QUEUE_NAME}</code>
     * <p/>
     * Example: <code>https://sqs.us-east-1.amazonaws.com/123456789101/test-queue</code>
     */
    @Parameter
    @Optional
    @DisplayName("Default Global Queue URL")
    @Summary("This value is used when you do not set queue url on the operation level. " +
            "If you do not specify the queue url here or on the operation level the exception is thrown. " +
            "A queue URL is constructed in the following format: https://sqs.{REGION}.amazonaws.com/{ACCOUNT_NUMBER}/{QUEUE_NAME} " +
            "Example: https://sqs.us-east-1.amazonaws.com/123456789101/test-queue")
    @ExcludeFromConnectivitySchema
    private String defaultQueueUrl;

    /**
     * Default value for the maximum duration of a single poll, in seconds. Valid values are from 0 to 20.
     * Use 0 for short polling.
     */
    @Parameter
    @Optional(defaultValue = "20")
    @Placement(tab = "Advanced", order = 1)
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @DisplayName("Default Wait Time")
    @Summary("Default value for the maximum duration of a single poll, in seconds. Valid values are from 0 to 20. " +
            "Use 0 for short polling.")
    @ExcludeFromConnectivitySchema
    private int waitTime;

    public String getDefaultQueueUrl() {
        return defaultQueueUrl;
    }

    public void setDefaultQueueUrl(String defaultQueueUrl) {
        this.defaultQueueUrl = defaultQueueUrl;
    }

    public String getUrl(String queueUrl) {
        return java.util.Optional.ofNullable(java.util.Optional.ofNullable(queueUrl)
                         .filter(Predicate.isEqual("").negate()).orElse(defaultQueueUrl))
                                                 .orElseThrow(MissingQueueUrlException::new);
    }

    // Returns the stored value as is; no clamping to 0 to 20 happens here.
    public int getWaitTime() {
        return waitTime;
    }
}
