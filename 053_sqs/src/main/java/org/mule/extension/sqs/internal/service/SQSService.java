package org.mule.extension.sqs.internal.service;

import org.mule.connectors.commons.template.service.ConnectorService;

/**
 * Service contract of the SQS connector.
 */
public interface SQSService extends ConnectorService {

}
