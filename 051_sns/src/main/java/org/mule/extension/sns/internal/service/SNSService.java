package org.mule.extension.sns.internal.service;

import org.mule.connectors.commons.template.service.ConnectorService;

/**
 * Service contract of the SNS connector.
 */
public interface SNSService extends ConnectorService {

}
