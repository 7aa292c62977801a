/*
 * Binds the SQS configuration and connection to the shared default connector service by passing
 * both to its constructor, adding no behaviour of its own.
 */
package org.mule.extension.sqs.internal.service;

import org.mule.connectors.commons.template.service.DefaultConnectorService;
import org.mule.extension.sqs.internal.config.SQSConfiguration;
import org.mule.extension.sqs.internal.connection.SQSConnection;

/**
 * Default implementation of the SQS connector service.
 */
public class SQSServiceImpl extends DefaultConnectorService<SQSConfiguration, SQSConnection>
    implements SQSService {

    public SQSServiceImpl(SQSConfiguration config, SQSConnection connection) {
        super(config, connection);
    }
}
